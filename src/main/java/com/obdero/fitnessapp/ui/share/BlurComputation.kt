package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap

/** Computes the blurred bitmap for a [SharePreviewViewModel.BlurKey]. */
internal class BlurComputation(
    private val model: SharePreviewViewModel,
    private val key: SharePreviewViewModel.BlurKey,
) {
    /**
     * This is blocking work, so BlurUpdater runs it on Dispatchers.Default.
     */
    fun compute(): Bitmap = model.blurred(key)
}
