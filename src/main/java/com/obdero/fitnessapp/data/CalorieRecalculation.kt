/*
 * runOnce checks the flag, takes stride and weight from the stored profile with defaults, passes
 * each cardio session through recalculate into CalorieCalculator.sessionKcal, writes back only
 * totals that differ noticeably, then sets the flag and returns how many sessions it rewrote.
 */
package com.obdero.fitnessapp.data

import android.util.Log
import com.obdero.fitnessapp.calories.CalorieCalculator
import kotlin.math.abs

/**
 * One-shot recalculation of `caloriesBurned` for every stored cardio
 * session, guarded by a [SyncStateEntry] flag under [DONE_KEY].
 */
object CalorieRecalculation {
    const val DONE_KEY = "recalc:activeCalories"
    private const val TAG = "CalorieRecalculation"

    /**
     * Recalculated active calories for a session; sessions of type
     * "outdoor" are computed as outdoor.
     */
    fun recalculate(
        session: CardioSession,
        strideM: Double,
        weightKg: Double,
    ): Double {
        return CalorieCalculator.sessionKcal(
            outdoor = session.type == "outdoor",
            durationSec = session.durationSec,
            meters = session.distanceMeters,
            steps = session.steps,
            strideM = strideM,
            weightKg = weightKg,
        )
    }

    suspend fun runOnce(
        syncDao: SyncDao,
        cardioDao: CardioDao,
        profileDao: UserProfileDao,
    ): Int {
        // Once the flag holds 1, later calls return 0 without touching any session.
        if (syncDao.state(DONE_KEY) == 1L) return 0
        val profile = profileDao.get()
        val strideLength = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
        val weightKg = CalorieCalculator.weightOrDefault(profile?.weightKg)
        var changed = 0
        cardioDao.getAllCardioSessions().forEach { session ->
            val fixed = recalculate(session, strideLength, weightKg)
            // The 0.01 tolerance ignores float noise: a stored 250.004 against a recalculated
            // 250.0 differs by 0.004, so nothing is written.
            if (abs(fixed - session.caloriesBurned) > 0.01) {
                cardioDao.updateCalories(session.id, fixed)
                changed++
            }
        }
        // The flag is set only after the loop, so if an update throws it stays unset and a later
        // run retries.
        syncDao.setState(SyncStateEntry(DONE_KEY, 1))
        Log.i(TAG, "Recalculated active calories of $changed session(s)")
        return changed
    }
}
