/*
 * Every collect call collects the source anew through AchievementQuoteCollector, so each card
 * yields one Boolean, in source order.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareCardContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AchievementQuoteFlow(
	private val source: Flow<ShareCardContent>,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		source.collect(AchievementQuoteCollector(collector))
	}
}
