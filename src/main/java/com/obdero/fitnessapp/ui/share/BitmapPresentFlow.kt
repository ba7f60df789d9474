/*
 * Adapts a bitmap flow to presence Booleans, collecting the source through BitmapPresentCollector
 * each time this flow is collected.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BitmapPresentFlow(
	private val source: Flow<Bitmap?>,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		source.collect(BitmapPresentCollector(collector))
	}
}
