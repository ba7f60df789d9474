package com.obdero.fitnessapp.ui.friends

// Orders friends by today's steps, highest first; a missing count is treated as 0.
class FriendItemsSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b first reverses the order; elements that are not FriendItem throw
        // ClassCastException.
        return compareValues((b as FriendItem).todaySteps ?: 0, (a as FriendItem).todaySteps ?: 0)
    }
}
