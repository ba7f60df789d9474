/*
 * Each collect call collects the source anew through SessionDrawableCollector, yielding one
 * drawable-route Boolean per card, in source order.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareCardContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionDrawableFlow(
	private val source: Flow<ShareCardContent>,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		source.collect(SessionDrawableCollector(collector))
	}
}
