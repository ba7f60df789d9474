/*
 * Copies the latest combined values array into a list and emits it downstream.
 */
package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.FlowCollector

class FriendsViewModelWithProfilesCombineSuspend {
    suspend operator fun invoke(collector: FlowCollector<List<RequestItem>>, values: Array<RequestItem>) {
        collector.emit(values.toList())
    }
}
