package com.obdero.fitnessapp.ui.friends

internal class FriendsUiCombine {
    /**
     * Replaces only myUsername, showOnHome and rows; every other field keeps ui1's value.
     */
    suspend operator fun invoke(
        ui1: FriendsUi,
        username: String?,
        shown: Boolean,
        rows: List<BoardItem>
    ) = ui1.copy(
        myUsername = username,
        showOnHome = shown,
        rows = rows
    )
}
