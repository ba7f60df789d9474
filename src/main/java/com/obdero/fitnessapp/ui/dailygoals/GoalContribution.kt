/*
 * Sums one day's XP events that belong to a daily goal. Step goals match by XP type alone; other
 * goals also match the goal's sync id.
 */
package com.obdero.fitnessapp.ui.dailygoals

import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.xp.XpType

/** The XP a fixed goal earned on a day, read from that day's XP events as XpAwarder grants them. */
internal object GoalContribution {
    /** The step goal's award, or the other goal's awards less their revocations; null when none. */
    fun forGoal(goal: DailyGoal, progress: Double, dayXp: List<XpEvent>): Int? {
        val events = if (goal.type == "steps") {
            dayXp.filter { it.type == XpType.STEP_GOAL.name }
        } else {
            // Compares the part of sourceId before the first '|' with syncId. When there is no
            // '|', the whole sourceId is compared.
            dayXp.filter { it.type == XpType.OTHER_GOAL.name && it.sourceId.substringBefore('|') == goal.syncId }
        }
        // A total of zero or below gives null, as does an empty list: amounts of 20 and −20 sum to
        // 0 and yield null.
        return events.sumOf { it.amount }.takeIf { it > 0 }
    }
}
