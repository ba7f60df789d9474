/*
 * Builds a StreakRequirement from a day's steps and step goal, and holds the streak rule text
 * shown to users.
 */
package com.obdero.fitnessapp.goal

object GoalCategory {

    fun requirement(steps: Int, stepGoal: Int): StreakRequirement =
        StreakRequirement(steps, stepGoal)

    const val RULE_SUMMARY =
        "Reach your step goal each day to keep your streak. " +
            "Sundays are optional. Missed a day? A saver covers it automatically."
}
