/*
 * An immutable holder for sync status. By default the time is null, the pending count is zero and
 * both flags are false.
 */
package com.obdero.fitnessapp.ui.profile

data class SyncUiState(
    val lastSyncedAt: Long? = null,
    val pendingCount: Int = 0,
    val syncing: Boolean = false,
    val failed: Boolean = false,
)
