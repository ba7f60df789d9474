package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import com.obdero.fitnessapp.share.ShareCardFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the blurred photo in sync with the inputs (photo, blur, format), computing a missing
 * blur off the main thread and skipping the work when the current result already matches.
 */
private class BlurUpdater(private val model: SharePreviewViewModel) {
    suspend fun update(input: Triple<Bitmap?, Int, ShareCardFormat>) {
        val source = input.first
        val blur = input.second
        val format = input.third
        // With no photo, any previous blur is dropped so it is never drawn.
        if (source == null) {
            model.blurredPhoto.value = null
            return
        }
        val key = SharePreviewViewModel.BlurKey(source, blur, format)
        // When the stored key equals the new one, the blur is not recomputed.
        if (model.blurredPhoto.value?.first == key) return
        val result = withContext(Dispatchers.Default) { BlurComputation(model, key).compute() }
        // The key is stored with the bitmap so readers can tell which photo it belongs to.
        model.blurredPhoto.value = key to result
    }
}
