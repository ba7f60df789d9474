package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.units.Units

/**
 * The streak-keeping rule. A day only counts toward the streak when the user walks at least the
 * step goal.
 */
data class StreakRequirement(val steps: Int, val stepGoal: Int) {

    /** Steps still to walk to keep the streak, floored at zero once the goal is met. */
    val stepsRemaining: Int get() = (stepGoal - steps).coerceAtLeast(0)

    /** True when there is a step goal and today's steps reach it. */
    val isMet: Boolean get() = stepGoal > 0 && steps >= stepGoal

    /**
     * What to show the user about the streak while it is still at risk: "3,480 steps to go to keep
     * your streak", or null once it is secure.
     */
    fun missingSummary(): String? =
        if (isMet) null else "${Units.count(stepsRemaining)} steps to go to keep your streak"
}
