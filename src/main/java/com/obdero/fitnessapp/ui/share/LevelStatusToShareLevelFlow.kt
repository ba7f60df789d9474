/*
 * Exposes level statuses as ShareLevel values by collecting the source through
 * LevelStatusToShareLevelCollector, which drops progress titles absent from the status titles.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareLevel
import com.obdero.fitnessapp.xp.LevelStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LevelStatusToShareLevelFlow(
	private val source: Flow<LevelStatus>,
) : Flow<ShareLevel> {
	override suspend fun collect(collector: FlowCollector<ShareLevel>) {
		source.collect(LevelStatusToShareLevelCollector(collector))
	}
}
