package com.obdero.fitnessapp.ui.share

import android.content.Context
import android.graphics.Bitmap
import com.obdero.fitnessapp.share.ShareCardExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the bitmap to a file on the IO dispatcher, then opens the system share sheet. */
internal suspend fun shareCard(
    context: Context,
    viewModel: SharePreviewViewModel,
    bitmap: Bitmap,
    name: String,
) {
    val file =
        withContext(Dispatchers.IO) {
            writeShareFile(viewModel, bitmap, name)
        }
    // The share sheet opens on the caller's context, and only after writeShareFile has returned
    // the file.
    ShareCardExporter.share(context, file, "Share")
}
