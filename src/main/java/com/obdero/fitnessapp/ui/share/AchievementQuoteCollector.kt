/*
 * Forwards true for each share card that is an achievement with a non-null quote, and false
 * otherwise.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareCardContent
import kotlinx.coroutines.flow.FlowCollector

internal class AchievementQuoteCollector(
	private val collector: FlowCollector<Boolean>,
) : FlowCollector<ShareCardContent> {
	override suspend fun emit(value: ShareCardContent) =
		collector.emit((value as? ShareCardContent.Achievement)?.quote != null)
}
