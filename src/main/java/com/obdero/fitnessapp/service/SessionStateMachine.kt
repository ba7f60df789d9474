package com.obdero.fitnessapp.service

/**
 * Outdoor-cardio session lifecycle:
 *
 *   IDLE → WAITING_FOR_GPS → COUNTDOWN → ACTIVE ⇄ PAUSED → ENDED → IDLE
 *
 * Pure logic only. The machine does no IO and references no Android service
 * types — it just guards which transitions are legal and which [pauseReason] is
 * live. A transition is either accepted or refused — never both.
 *
 * [transitionTo] and [restore] clear [pauseReason] whenever the new [state] is
 * not [OutdoorSessionState.PAUSED], so callers can't desync the pair.
 */
class SessionStateMachine(
    initialState: OutdoorSessionState = OutdoorSessionState.IDLE,
    initialPauseReason: PauseReason? = null,
) {
    var state: OutdoorSessionState = initialState
        private set

    var pauseReason: PauseReason? = initialPauseReason
        private set

    /**
     * Attempt a transition. Returns true and applies it when legal; returns
     * false and leaves state untouched when illegal. [reason] is recorded only
     * when [newState] is [OutdoorSessionState.PAUSED] and is cleared on any other state.
     */
    fun transitionTo(newState: OutdoorSessionState, reason: PauseReason? = null): Boolean {
        // A refused transition leaves both state and pauseReason unchanged.
        if (!isValidTransition(state, newState)) return false
        state = newState
        // A reason passed with a non-PAUSED state is dropped. PAUSED with a null reason stores
        // null.
        pauseReason = if (newState == OutdoorSessionState.PAUSED) reason else null
        return true
    }

    /**
     * Rehydrate from a persisted snapshot. Bypasses legality checks on purpose —
     * the snapshot is trusted state, not a caller attempting a transition.
     */
    fun restore(restoredState: OutdoorSessionState, reason: PauseReason?) {
        // Accepts any state, even one not reachable from the current state, such as IDLE to
        // PAUSED.
        this.state = restoredState
        this.pauseReason = if (restoredState == OutdoorSessionState.PAUSED) reason else null
    }

    companion object {
        /** True when [from] → [to] is a legal lifecycle edge. Same-state is a no-op re-assert, allowed. */
        fun isValidTransition(from: OutdoorSessionState, to: OutdoorSessionState): Boolean {
            // PAUSED to PAUSED is accepted, so transitionTo then replaces pauseReason with the new
            // reason, possibly null.
            if (from == to) return true
            // No else branch, so adding a state fails to compile until its edges are listed here.
            return when (from) {
                // IDLE may skip the GPS wait and countdown and go straight to ACTIVE.
                OutdoorSessionState.IDLE ->
                    to == OutdoorSessionState.WAITING_FOR_GPS ||
                        to == OutdoorSessionState.COUNTDOWN ||
                        to == OutdoorSessionState.ACTIVE
                OutdoorSessionState.WAITING_FOR_GPS ->
                    to == OutdoorSessionState.COUNTDOWN ||
                        to == OutdoorSessionState.ACTIVE ||
                        to == OutdoorSessionState.IDLE
                OutdoorSessionState.COUNTDOWN ->
                    to == OutdoorSessionState.ACTIVE ||
                        to == OutdoorSessionState.IDLE
                // ACTIVE cannot return to IDLE directly; it must pass through ENDED.
                OutdoorSessionState.ACTIVE ->
                    to == OutdoorSessionState.PAUSED ||
                        to == OutdoorSessionState.ENDED
                OutdoorSessionState.PAUSED ->
                    to == OutdoorSessionState.ACTIVE ||
                        to == OutdoorSessionState.ENDED
                OutdoorSessionState.ENDED ->
                    to == OutdoorSessionState.IDLE
            }
        }
    }
}
