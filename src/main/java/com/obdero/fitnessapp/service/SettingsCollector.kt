/*
 * Stores each settings value a flow emits into the tracking service's settings property, so the
 * latest emission wins.
 */
package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.data.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(
    private val service: CardioTrackingService,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        service.settings = value
    }
}
