/*
 * Loads the photo at a URI through ShareCardExporter with the view model's app.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import android.net.Uri

import com.obdero.fitnessapp.share.ShareCardExporter

private fun SharePreviewViewModel.loadPhotoBitmap(uri: Uri): Bitmap? = ShareCardExporter.loadPhoto(app, uri)
