package com.obdero.fitnessapp.share

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The share-card images exported to the app's cache ([DIR]), from where the share sheet reads
 * them. Old ones are removed at start so they cannot pile up, and all of them with the user's
 * data.
 */
object ShareCardExporter {

    const val DIR = "share_cards"
    private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(1)

    private fun dir(context: Context) = File(context.cacheDir, DIR)

    /** Deletes the images exported more than a day ago. */
    fun deleteOldImages(context: Context, now: Long = System.currentTimeMillis()) {
        dir(context).listFiles()?.filter { now - it.lastModified() > MAX_AGE_MS }?.forEach { it.delete() }
    }

    /** Deletes every exported image. */
    fun deleteAllImages(context: Context) {
        dir(context).deleteRecursively()
    }
}
