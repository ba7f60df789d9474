/*
 * Keeps the live-tracking snapshot in one process-wide state flow for the screen to read.
 * Starting, finishing or failing a session replaces the whole snapshot, while update and the
 * consume calls change only chosen fields.
 */
package com.obdero.fitnessapp.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object CardioTrackingState {

    private val _snapshot = MutableStateFlow(CardioTrackingSnapshot())
    val snapshot: StateFlow<CardioTrackingSnapshot> = _snapshot.asStateFlow()

    fun update(transform: (CardioTrackingSnapshot) -> CardioTrackingSnapshot) {
        // If another writer races this one, the transform may run more than once, so it should
        // have no side effects.
        _snapshot.update(transform)
    }

    // True while at least one collector is subscribed to the snapshot.
    fun isObserved(): Boolean = _snapshot.subscriptionCount.value > 0

    fun startNewSession(activityKind: String = "running") {
        _snapshot.value = CardioTrackingSnapshot(activityKind = activityKind)
    }

    fun finishSession(savedSessionId: Long?) {
        // Every other field goes back to its default, and activityKind goes back to "running".
        _snapshot.value = CardioTrackingSnapshot(lastSavedSessionId = savedSessionId)
    }

    fun startFailed() {
        _snapshot.value = CardioTrackingSnapshot(startFailed = true)
    }

    fun consumeStartFailed() {
        _snapshot.update { it.copy(startFailed = false) }
    }

    fun consumeSavedSessionId() {
        _snapshot.update { it.copy(lastSavedSessionId = null) }
    }
}
