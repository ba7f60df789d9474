package com.obdero.fitnessapp.ui.friends

internal class FriendsUiCombine {
    /**
     * Replaces only myUsername, showOnHome and rows; every other field keeps ui's value.
     */
    suspend operator fun invoke(
        ui: FriendsUi,
        username: String?,
        shown: Boolean,
        rows: List<BoardItem>
    ) = ui.copy(
        myUsername = username,
        showOnHome = shown,
        rows = rows
    )
}
