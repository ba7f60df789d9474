/*
 * Bundles everything the water-goal UI reads into one value, plus an optional one-off notice; the
 * sealed WaterNotice lets a when expression cover both notice kinds.
 */
package com.obdero.fitnessapp.hydration

/**
 * The water goal as the dashboard and the goals screen show it: [baseMl] is the day's base
 * (the snapshot's while [lockedToday]), [todayMl] adds the [workoutExtraMl] for the day's
 * sessions, [settingMl] is the stored goal and [followsSuggestion] whether it tracks [suggestion].
 */
data class WaterGoalState(
    val baseMl: Int,
    val todayMl: Int,
    val workoutExtraMl: Int,
    val suggestion: WaterGoal?,
    val followsSuggestion: Boolean,
    val notice: WaterNotice?,
    val settingMl: Int,
    val lockedToday: Boolean,
)

/** The one-off water-goal notice: the goal moved to a new suggestion, or the suggestion changed. */
sealed interface WaterNotice {
    /**
     * Both cases carry the suggested amount in ml, so it can be shown without matching on the
     * case.
     */
    val suggestedMl: Int

    data class Switched(override val suggestedMl: Int) : WaterNotice
    data class SuggestionChanged(override val suggestedMl: Int) : WaterNotice
}
