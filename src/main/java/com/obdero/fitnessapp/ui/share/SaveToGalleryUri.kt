/*
 * Saves the bitmap to the gallery via ShareCardExporter and returns the nullable Uri it gives.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import android.net.Uri

import com.obdero.fitnessapp.share.ShareCardExporter

internal fun SharePreviewViewModel.saveToGalleryUri(bitmap: Bitmap, name: String): Uri? =
    ShareCardExporter.saveToGallery(app, bitmap, name)
