/*
 * Emits true only for a session card whose non-null route ShareGeometry.isDrawable accepts; other
 * card types and a null route give false.
 */
package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareCardContent
import com.obdero.fitnessapp.share.ShareGeometry
import kotlinx.coroutines.flow.FlowCollector

internal class SessionDrawableCollector(
	private val collector: FlowCollector<Boolean>,
) : FlowCollector<ShareCardContent> {
	override suspend fun emit(value: ShareCardContent) =
		collector.emit(
			(value as? ShareCardContent.Session)?.route?.let { ShareGeometry.isDrawable(it) }
				?: false,
		)
}
