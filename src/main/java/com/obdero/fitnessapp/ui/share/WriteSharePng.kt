/*
 * Writes the bitmap as a named PNG via ShareCardExporter and returns a nullable File.
 */
package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap

import com.obdero.fitnessapp.share.ShareCardExporter

import java.io.File

internal fun SharePreviewViewModel.writeSharePng(bitmap: Bitmap, name: String): File? =
    ShareCardExporter.writePng(app, bitmap, name)
