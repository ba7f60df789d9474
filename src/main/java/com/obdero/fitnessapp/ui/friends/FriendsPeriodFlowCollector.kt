/*
 * Casts each emitted value to FriendsUi and forwards only its period; any other type fails the
 * cast.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period

import kotlinx.coroutines.flow.FlowCollector

class FriendsPeriodFlowCollector<T>(private val collector: FlowCollector<Period>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as FriendsUi).period)
    }
}
