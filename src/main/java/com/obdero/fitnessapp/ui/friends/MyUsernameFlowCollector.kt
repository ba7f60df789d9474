/*
 * Converts each upstream value into a username: it casts to a nullable UserProfile and emits its
 * username, or null when no profile.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.data.UserProfile

import kotlinx.coroutines.flow.FlowCollector

class MyUsernameFlowCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value becomes a null name instead of failing the cast.
        val profile = value as UserProfile?
        val name = profile?.username
        collector.emit(name)
    }
}
