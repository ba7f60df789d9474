/*
 * Turns each bitmap into whether one is present: null gives false, anything else true.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal class BitmapPresentCollector(
	private val collector: FlowCollector<Boolean>,
) : FlowCollector<Bitmap?> {
	override suspend fun emit(value: Bitmap?) = collector.emit(value != null)
}
