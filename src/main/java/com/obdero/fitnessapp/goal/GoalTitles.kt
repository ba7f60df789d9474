package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.units.Units

/**
 * Keeps a goal's name in step with its target. Without this, editing a goal's number left the old
 * title behind, e.g. "Walk 6,000 steps today" still showing after the target dropped to 1,000.
 *
 * We regenerate the title only when it is one we would have written ourselves. A name that reads
 * like something the user typed is left alone.
 */
object GoalTitles {

    /** The title we would write for this type and target. The single source of truth for the wording. */
    fun suggested(type: String, target: Double): String = when (type) {
        // toLong() truncates the target, so 6,000.9 is written as 6,000 steps.
        GoalType.STEPS -> "Walk ${Units.count(target.toLong())} steps today"
        GoalType.WATER -> "Drink ${Units.count(target.toLong())} ml of water today"
        GoalType.CALORIES -> "Burn ${Units.calories(target)} calories today"
        // The singular wording covers targets of 1 or less, including 1.9, which truncates to 1.
        // The same rule applies to indoor cardio and workouts.
        GoalType.OUTDOOR_CARDIO -> if (target.toLong() > 1) {
            "Complete ${Units.count(target.toLong())} outdoor cardio sessions today"
        } else "Complete an outdoor cardio session today"
        GoalType.INDOOR_CARDIO -> if (target.toLong() > 1) {
            "Complete ${Units.count(target.toLong())} indoor cardio sessions today"
        } else "Complete an indoor cardio session today"
        // The distance target is in metres and is divided by 1000 for km, e.g. 5000 gives 5 km,
        // formatted with two decimal places.
        GoalType.DISTANCE -> "Cover ${Units.decimal(target / 1000.0, 2)} km today"
        GoalType.WORKOUT -> if (target.toLong() > 1) {
            "Log ${Units.count(target.toLong())} strength workouts today"
        } else "Log a strength workout today"
        else -> ""
    }

    /**
     * What to show for a goal. Built-in step and calorie goals, and any built-in goal with a target
     * above 1, render from their current target, so the label can never disagree with the number
     * beside it. Other built-in goals keep their stored title.
     *
     * A custom checklist item's text is the user's own and is left alone. This only changes what
     * the user reads; nothing is written back.
     */
    fun display(goal: DailyGoal): String {
        // suggested() returns an empty string for CUSTOM, so without this early return a blank
        // checklist title could match and be replaced by "".
        if (goal.type == GoalType.CUSTOM) return goal.title
        val fresh = suggested(goal.type, goal.targetValue)
        return when {
            // Built-in goals: steps and calories always regenerate. Other types keep their stored
            // title at a target of 1 or less.
            !goal.isCustom -> when {
                goal.type == GoalType.STEPS ||
                    goal.type == GoalType.CALORIES ||
                    goal.targetValue > 1 -> fresh
                else -> goal.title
            }
            // Custom goals keep their wording unless it is still the one we generated.
            looksSuggested(goal.title, goal.type) -> fresh
            else -> goal.title
        }
    }

    /**
     * The note shown while a change waits for tomorrow. Null when the change applies today, when
     * there is nothing waiting, or when the pending target is the one already in force.
     */
    fun tomorrowNote(
        todayLabel: String,
        todayTarget: Double,
        newTarget: Double?,
        appliesToday: Boolean,
    ): String? = if (!appliesToday && newTarget != null && newTarget != todayTarget) {
        "Changes apply from tomorrow. Today's goal stays $todayLabel."
    } else {
        null
    }

    /** The badge for a goal whose new target takes effect tomorrow. */
    fun fromTomorrow(newLabel: String): String = "From tomorrow: $newLabel"

    /** True when [title] is indistinguishable from a title we would have written for [type]. */
    private fun looksSuggested(title: String, type: String): Boolean {
        // Digit runs collapse to "#", so "Walk 6,000 steps today" and "Walk 1,000 steps today"
        // both become "walk # steps today".
        val shape = normalize(title)
        // Compare the wording, ignoring the numbers we used to bake into the title.
        val candidates = listOf(
            suggested(type, 1234.0),
            suggested(type, 1.0),
            suggested(type, 2.0),
        ) + legacy(type)
        // 1234 and 2 give the numbered plural forms and 1 gives the singular "a session" form. Any
        // match counts as ours.
        return candidates.any { normalize(it) == shape }
    }

    /** Older wordings of generated titles, still treated as ours. */
    private fun legacy(type: String): List<String> = when (type) {
        // These lack " today" and the space before ml. Since the comparison is exact after
        // normalizing, they need their own entries.
        GoalType.WATER -> listOf("Drink 1,234ml of water")
        GoalType.CALORIES -> listOf("Burn 1,234 calories")
        else -> emptyList()
    }

    /**
     * Numbers are replaced before spaces collapse, e.g. "  Walk 6,000   Steps " becomes "walk #
     * steps".
     */
    private fun normalize(s: String): String =
        s.trim().lowercase().replace(Regex("[0-9][0-9,.]*"), "#").replace(Regex("\\s+"), " ")
}
