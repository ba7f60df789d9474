package com.obdero.fitnessapp.goal

/**
 * The closed set of goal categories the planner understands. Built-in and custom goals share one
 * set.
 */
object GoalType {
    /**
     * DailyGoal.type holds these strings and they are compared with ==. If a value is renamed,
     * goals holding the old value fall to the else branches, which give an empty suggested title.
     */
    const val STEPS = "steps"
    const val WATER = "water"
    const val CALORIES = "calories"
    const val DISTANCE = "distance"
    const val OUTDOOR_CARDIO = "outdoorCardio"
    const val INDOOR_CARDIO = "indoorCardio"
    const val WORKOUT = "workout"
    /**
     * CUSTOM is the only type isMeasured rejects and the only one with no generated title.
     */
    const val CUSTOM = "custom"

    /** Types whose progress is a measured number (not a manually ticked check). */
    fun isMeasured(type: String): Boolean = type != CUSTOM

    /**
     * Custom-goal options in display order: (type, label, unit shown on the stepper). "Custom"
     * itself is last, producing a free-text checklist goal.
     */
    val customGoalOptions: List<Triple<String, String, String>> = listOf(
        Triple(STEPS, "Steps", "steps"),
        Triple(WATER, "Water", "ml"),
        Triple(CALORIES, "Calories", "kcal"),
        Triple(DISTANCE, "Distance", "km"),
        Triple(OUTDOOR_CARDIO, "Outdoor sessions", "sessions"),
        Triple(INDOOR_CARDIO, "Indoor sessions", "sessions"),
        Triple(WORKOUT, "Strength workouts", "workouts"),
        Triple(CUSTOM, "Checklist item", ""),
    )
}
