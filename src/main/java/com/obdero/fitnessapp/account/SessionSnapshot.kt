/*
 * Holds one session read: whether it exists, its data and flags.
 */
package com.obdero.fitnessapp.account

data class SessionSnapshot(
    val exists: Boolean,
    val active: ActiveSession = ActiveSession(),
    val isFromCache: Boolean = false,
    val hasPendingWrites: Boolean = false,
)
