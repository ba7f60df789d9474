/*
 * Casts each upstream value to AppSettings and emits whether the friends card is among the visible
 * home cards; a non-AppSettings value throws.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.HomeCard

import kotlinx.coroutines.flow.FlowCollector

class ShowOnHomeFlowCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // True only while the home layout lists FRIENDS as visible.
        collector.emit((value as AppSettings).homeLayout.visible.contains(HomeCard.FRIENDS))
    }
}
