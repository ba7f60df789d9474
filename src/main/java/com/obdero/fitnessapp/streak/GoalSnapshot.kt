package com.obdero.fitnessapp.streak

import com.obdero.fitnessapp.data.DailyGoal
import java.time.LocalDate

/**
 * The daily goal plan as it stood on a given day, kept so that past days are judged
 * against the targets of that day rather than today's.
 */
data class GoalSnapshot(
    val date: LocalDate,
    /** targetValue per goal sync id as it stood on the dashboard that day. */
    val targets: Map<String, Double>,
    val waterMl: Int,
) {
    /** The step target this plan implies, if it had a non-custom step goal. */
    fun stepGoal(goals: List<DailyGoal>): Double? =
        goals.firstOrNull { !it.isCustom && it.type == "steps" }?.let { targets[it.syncId] ?: it.targetValue }
}
