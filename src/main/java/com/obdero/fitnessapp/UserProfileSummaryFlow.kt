package com.obdero.fitnessapp

import com.obdero.fitnessapp.data.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reduces the full [UserProfile] flow to just the fields the water goal derives from. */
internal class UserProfileSummaryFlow(
    private val source: Flow<UserProfile?>
) : Flow<List<Any?>?> {
    override suspend fun collect(collector: FlowCollector<List<Any?>?>) {
        // Each collect starts a fresh collection of source, emitting one summary per profile.
        source.collect(UserProfileSummaryCollector(collector))
    }
}
