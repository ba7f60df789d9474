/*
 * Runs data maintenance steps in a fixed order on the session's database. The daily goal check
 * reruns after each recalculation that returns a positive count. Only the backfill and photo
 * shrink have their failures caught; an exception from any other step ends the run.
 */
package com.obdero.fitnessapp

import android.util.Log
import com.obdero.fitnessapp.data.CalorieRecalculation
import com.obdero.fitnessapp.data.EmptySessionCleanup
import com.obdero.fitnessapp.data.ExerciseBackfill
import com.obdero.fitnessapp.data.OutdoorRecompute

suspend fun UserSession.runSyncMaintenance() {
    // A backfill failure is logged and then skipped, so the later steps still run.
    runCatching { ExerciseBackfill.run(db) }
        .onFailure { Log.e("UserSession", "Exercise backfill failed", it) }
    EmptySessionCleanup.runOnce(db.syncDao(), cardioRepository)
    CalorieRecalculation.runOnce(db.syncDao(), db.cardioDao(), db.userProfileDao())
        .takeIf { it > 0 }?.let { dailyGoalChecker.checkGoals() }
    OutdoorRecompute.runOnce(db.syncDao(), db.cardioDao(), db.userProfileDao())
        .takeIf { it > 0 }?.let { dailyGoalChecker.checkGoals() }
    OutdoorRecompute.segmentsOnce(db.syncDao(), db.cardioDao(), db.userProfileDao())
    // A failed photo shrink is ignored so the remaining steps still run.
    runCatching { shrinkLargePhoto() }
    OutdoorRecompute.walkRunRulesOnce(db.syncDao(), db.cardioDao(), db.userProfileDao())
        .takeIf { it > 0 }?.let { dailyGoalChecker.checkGoals() }
}
