/*
 * Models what the widget shows: a signed-out state, or today's steps, water and streak figures
 * with progress fractions.
 */
package com.obdero.fitnessapp.widget

/** The snapshot the home-screen widget renders from. */
sealed interface WidgetState {
    data object SignedOut : WidgetState

    data class Today(
        val steps: Int,
        val stepsGoal: Int,
        val waterMl: Int,
        val waterGoalMl: Int,
        val glassSizeMl: Int,
        val streakDays: Int,
    ) : WidgetState {
        /**
         * The ratio is clamped to 0..1 and is 0 when the goal is not positive; for example, 12000
         * steps against 10000 gives 1.0.
         */
        val stepsProgress: Float
            get() = if (stepsGoal > 0) (steps.toFloat() / stepsGoal).coerceIn(0f, 1f) else 0f
        val waterProgress: Float
            get() = if (waterGoalMl > 0) (waterMl.toFloat() / waterGoalMl).coerceIn(0f, 1f) else 0f
    }
}
