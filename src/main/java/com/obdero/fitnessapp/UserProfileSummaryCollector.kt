/*
 * Turns each emitted user profile into a list of seven water-goal fields, or null when absent, and
 * forwards it to the wrapped collector.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.data.UserProfile

import kotlinx.coroutines.flow.FlowCollector

/** Maps a UserProfile (nullable) to the seven-field summary, or null when absent. */
internal class UserProfileSummaryCollector(
    private val downstream: FlowCollector<List<Any?>?>
) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // A null profile is still forwarded as a null summary rather than being skipped.
        downstream.emit(value?.run {
            listOf(
                weightKg,
                heightCm,
                sex,
                pregnant,
                breastfeeding,
                waterGoalSuggested,
                dailyWaterGoalMl
            )
        })
    }
}
