/*
 * Queues achievements for celebration, owed ones first and then live unlocks. Both go through
 * queueCelebration into one shared list and full-celebration state.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.achievement.AchievementEvents
import com.obdero.fitnessapp.data.Achievement

internal class CelebrationLoop(
    private val app: FitnessApplication,
    private val celebrations: SnapshotStateList<Achievement>,
    private val fullCelebration: MutableState<Achievement?>,
) {

    // Queues celebrations still owed, then keeps queueing newly unlocked achievements.
    suspend fun collectCelebrations() {
        for (achievement in owedCelebrations(app)) queueCelebration(celebrations, fullCelebration, achievement)
        // Kept last because collect suspends until the flow completes or the caller is cancelled,
        // so nothing placed after it would run in the meantime.
        AchievementEvents.unlocked.collect(CelebrationCollector(celebrations, fullCelebration))
    }
}
