package com.obdero.fitnessapp.goal

/** Ids of the builtin daily goals. */
object GoalIds {
    /**
     * These values also feed builtinGoalSyncId, so changing one changes that goal's sync id.
     */
    const val WORKOUT = 1L
    const val INDOOR_CARDIO = 2L
    const val OUTDOOR_CARDIO = 3L
    const val STEPS = 4L
    const val CALORIES = 5L
}
