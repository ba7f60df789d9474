package com.obdero.fitnessapp.data

import android.util.Log
import com.obdero.fitnessapp.service.SessionRules

/**
 * One-shot cleanup that deletes too-short empty cardio sessions.
 *
 * ⚠️ This **permanently deletes user data**. It runs **once per install**,
 * recorded with a local [SyncStateEntry] flag (see [DONE_KEY]) that is never
 * cleared.
 *
 * Safety rules:
 *  - NEVER touch manual-entry sessions: they are credited manually, so "0 steps,
 *    0 m" is a legitimate entry there, not a recording artefact.
 *  - Reuse [SessionRules.isTooShortAndEmpty] so the same test decides what
 *    counts as an empty recording.
 */
object EmptySessionCleanup {

    /** The local idempotency flag recorded in [SyncStateEntry]. Never cleared. */
    const val DONE_KEY = "cleanup:emptySessions"

    private const val TAG = "EmptySessionCleanup"

    /** Pure selection, split out so the safety rules are testable without Room. */
    fun select(sessions: List<CardioSession>): List<CardioSession> = sessions.filter { s ->
        !s.manualEntry && SessionRules.isTooShortAndEmpty(s.durationSec, s.steps, s.distanceMeters)
    }

    /**
     * Runs the cleanup once. Returns the number of sessions deleted, or 0 if it
     * has already run on this install. Safe to call on every launch.
     */
    suspend fun runOnce(syncDao: SyncDao, cardio: CardioRepository): Int {
        // Any stored value other than 1, including no value at all, means the cleanup has not
        // finished yet.
        if (syncDao.state(DONE_KEY) == 1L) return 0
        val doomed = select(cardio.getAllCardioSessions())
        doomed.forEach { cardio.deleteCardioSession(it) }
        // Written only after every delete returns, so a crash mid-way leaves the flag unset and
        // the next launch retries; deleted rows are simply no longer selected.
        syncDao.setState(SyncStateEntry(DONE_KEY, 1L))
        Log.i(TAG, "Removed ${doomed.size} too-short empty session(s): ${doomed.map { it.id }}")
        return doomed.size
    }
}
