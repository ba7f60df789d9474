package com.obdero.fitnessapp.ui.profile

// State of the account actions on the profile screen.
enum class AccountAction {
    /**
     * One enum value at a time, so only one account action state holds.
     */
    IDLE,
    /** A backup is being written. */
    BACKING_UP,
    /** There are local changes that have not been synced. */
    UNSYNCED,
    /** The account is being deleted. */
    DELETING,
    /** Deleting the account failed. */
    DELETE_FAILED,
    /** The user has to confirm their identity first. */
    CONFIRM_IDENTITY,
    SIGNED_OUT,
}
