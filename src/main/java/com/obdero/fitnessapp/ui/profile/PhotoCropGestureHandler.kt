/*
 * Turns multi-touch transform gestures over the photo into crop-frame updates. Each event reads
 * the current viewport and frame from shared Compose state, passes them with the bitmap size to
 * PhotoCrop.transform, and writes the returned frame back into frameState.
 */
package com.obdero.fitnessapp.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obdero.fitnessapp.profile.PhotoCrop

// Pans and zooms the crop frame; gestures are ignored until both viewport and frame are known.
internal class PhotoCropGestureHandler(
    private val image: Bitmap,
    private val viewportState: MutableState<PhotoCrop.Viewport?>,
    private val frameState: MutableState<PhotoCrop.Frame?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // panZoomLock is false and the rotation argument is discarded, so only centroid, pan and
        // zoom reach the crop math.
        detectTransformGestures(
            false,
            { centroid, pan, zoom, _ ->
                val viewport = viewportState.value ?: return@detectTransformGestures
                val frame = frameState.value ?: return@detectTransformGestures
                // Each event starts from the frame stored by the previous one, so the per-event
                // pan and zoom deltas accumulate.
                frameState.value = PhotoCrop.transform(
                    frame,
                    image.width,
                    image.height,
                    viewport,
                    zoom,
                    centroid.x,
                    centroid.y,
                    pan.x,
                    pan.y,
                )
            },
        )
    }
}
