/*
 * Forwards the period of every received UI state downstream unchanged, including null and repeated
 * values.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period
import kotlinx.coroutines.flow.FlowCollector

class PeriodMapCollector(
    private val collector: FlowCollector<Period?>,
) : FlowCollector<FriendsUi> {
    override suspend fun emit(value: FriendsUi) = collector.emit(value.period)
}
