/*
 * Writes share-card bitmaps as PNGs under cacheDir/share_cards and opens the system share sheet
 * for them through a FileProvider URI. It can also save them to the shared Pictures collection
 * through MediaStore. writePng and share are meant to run in that order: share takes the file
 * writePng returns and does nothing when that is null. The two delete methods prune the same cache
 * folder.
 */
package com.obdero.fitnessapp.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The share-card images exported to the app's cache ([DIR]), from where the share sheet reads
 * them. Old ones are removed at start so they cannot pile up, and all of them with the user's
 * data.
 */
object ShareCardExporter {

    const val DIR = "share_cards"
    /**
     * A file counts as old once its last-modified time lies more than 24 hours before now; a file
     * written 30 hours earlier gives 30 > 24 and is deleted.
     */
    private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(1)

    private fun dir(context: Context) = File(context.cacheDir, DIR)

    /** Deletes the images exported more than a day ago. */
    fun deleteOldImages(context: Context, now: Long = System.currentTimeMillis()) {
        // listFiles gives null while the folder does not exist yet, so the chain does nothing
        // before the first export.
        dir(context).listFiles()?.filter { now - it.lastModified() > MAX_AGE_MS }?.forEach { it.delete() }
    }

    /** Deletes every exported image. */
    fun deleteAllImages(context: Context) {
        dir(context).deleteRecursively()
    }

    /** Writes [bitmap] as [name].png into [DIR], or null when it can't be written. */
    fun writePng(context: Context, bitmap: Bitmap, name: String): File? = runCatching {
        // mkdirs creates the folder on first use. Writing a name that already exists overwrites
        // the earlier image.
        val file = File(dir(context).apply { mkdirs() }, "$name.png")
        // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
        // compress throws, and runCatching turns that throw into null.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file
    }.getOrNull()

    /** Opens the share sheet for [file], handed on through the app's FileProvider. */
    fun share(context: Context, file: File?, title: String) {
        file ?: return
        // getUriForFile throws when the authority or the file's location does not match the
        // provider's configured paths; share does not catch that.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant on the send intent lets the chosen app open the content URI without
        // storage permission of its own.
        context.startActivity(Intent.createChooser(send, title))
    }

    /** Saves [bitmap] as [name].png to Pictures/TheODU, or null when it can't be saved. */
    fun saveToGallery(context: Context, bitmap: Bitmap, name: String): Uri? = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/TheODU")
        }
        val resolver = context.contentResolver
        // runCatching is inline, so this return leaves saveToGallery itself: a failed insert
        // yields null without an exception.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        uri
    }.getOrNull()

    /** Decodes the picked photo at [uri], or null when it can't be read. */
    fun loadPhoto(context: Context, uri: Uri): Bitmap? = runCatching {
        // A missing stream gives null, and decodeStream gives null for data it cannot decode.
        // Exceptions such as a missing file or no permission are caught and also give null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
