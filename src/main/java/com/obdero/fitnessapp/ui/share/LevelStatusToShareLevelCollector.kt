package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareLevel
import com.obdero.fitnessapp.xp.LevelStatus
import kotlinx.coroutines.flow.FlowCollector

internal class LevelStatusToShareLevelCollector(
	private val collector: FlowCollector<ShareLevel>,
) : FlowCollector<LevelStatus> {
	/**
	 * Maps each LevelStatus to exactly one ShareLevel and emits it within the same call, so
	 * nothing is buffered or dropped.
	 */
	override suspend fun emit(value: LevelStatus) {
		collector.emit(
			ShareLevel(
				value.level,
				value.name.label,
				// The progress title is only kept when it matches one of the known titles.
				value.progress.title?.takeIf { label ->
					value.titles.any { it.label == label }
				},
			),
		)
	}
}
