package com.obdero.fitnessapp.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Cuts a profile photo down to exactly what gets stored: a square JPEG, small
 * enough to live comfortably in row storage and a Base64 export.
 */
object ProfilePhoto {

    /** Final edge length. */
    const val SIZE_PX = 512

    /** Above this, ask for a tighter quality before shrinking any further. */
    const val TARGET_BYTES = 90_000

    /** Hard ceiling. If even the smallest square is over this, give up cleanly. */
    const val MAX_BYTES = 150_000

    /** Largest edge we will *decode*. */
    private const val MAX_DECODE_SIDE = 2_048

    /**
     * Decodes a picked photo no larger than about [MAX_DECODE_SIDE], upright.
     * Before API 28 the EXIF orientation is read separately and applied to the
     * pixels; an unreadable orientation counts as none.
     */
    fun decode(context: Context, uri: Uri): Bitmap? = runCatching {
        // ImageDecoder applies the EXIF orientation itself, so only the older branch rotates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val longest = maxOf(info.size.width, info.size.height)
                if (longest > MAX_DECODE_SIDE) {
                    // Keeps the aspect ratio: 4000x3000 becomes 2048x1536.
                    val scale = MAX_DECODE_SIDE.toFloat() / longest
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt(),
                        (info.size.height * scale).toInt(),
                    )
                }
                // Hardware bitmaps cannot be drawn into the software Canvas that encode uses, so
                // the pixels are kept in ordinary memory.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Reads dimensions only. The stream is consumed, so the pixel decode opens a fresh
            // one.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            val options = BitmapFactory.Options().apply {
                // Sampling only halves, so the result can exceed MAX_DECODE_SIDE: a 6000px edge
                // decodes at 3000. Failed bounds leave outWidth at -1 and a sample of 1.
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_DECODE_SIDE)
            }
            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            // Guarded separately so a failed EXIF read falls back to 0 instead of discarding the
            // decoded bitmap.
            val degrees = runCatching {
                context.contentResolver.openInputStream(uri)
                    ?.use { getRotationDegrees(ExifInterface(it)) }
            }.getOrNull() ?: 0
            bitmap?.rotated(degrees)
        }
    }.getOrNull()

    /**
     * The largest power of two that still leaves the longer edge at or above
     * [maxSide], or 1 when it is already below.
     */
    fun sampleSize(width: Int, height: Int, maxSide: Int): Int {
        // Example: 5000x3000 with maxSide 2048 stops at 2, since 5000/4 is below 2048. Callers
        // keep maxSide positive.
        var sample = 1
        while (maxOf(width, height) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    private fun getRotationDegrees(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }

    /** Rotates the pixels themselves. Matrix never mirrors for these cases. */
    private fun Bitmap.rotated(degrees: Int): Bitmap {
        if (degrees == 0) return this
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // filter=true smooths the result; a 90 or 270 turn swaps width and height in the new
        // bitmap.
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    /**
     * Crops the [size] square at [left]/[top] out of [source], scales it to
     * [SIZE_PX] and encodes it as JPEG.
     *
     * Lowers quality first while the bytes are over [TARGET_BYTES], then, if
     * the result is still over [MAX_BYTES], drops the edge size and tries
     * again. Null when nothing down to 128px fits.
     */
    fun encode(source: Bitmap, left: Int, top: Int, size: Int): ByteArray? {
        // runCatching turns any failure, out-of-memory included, into null.
        return runCatching {
            var edge = SIZE_PX
            // Edges tried are 512, 384, 288, 216 and 162; the next one, 121, ends the loop.
            while (edge >= 128) {
                val square = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(square)
                // White rather than the default transparent, which JPEG makes black.
                canvas.drawColor(Color.WHITE)
                val srcRect = Rect(left, top, left + size, top + size)
                canvas.drawBitmap(
                    source,
                    srcRect,
                    Rect(0, 0, edge, edge),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )

                // Qualities tried are 85, 75, 65, 55 and 45, stopping early once the bytes are at
                // or under TARGET_BYTES.
                var quality = 85
                var bytes: ByteArray
                do {
                    bytes = ByteArrayOutputStream().use { out ->
                        square.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        out.toByteArray()
                    }
                    quality -= 10
                } while (bytes.size > TARGET_BYTES && quality >= 45)
                // Freed before the next, smaller attempt allocates its own square.
                square.recycle()
                // Anything up to MAX_BYTES is accepted, even when the quality loop never reached
                // TARGET_BYTES.
                if (bytes.size <= MAX_BYTES) return@runCatching bytes
                // Still too big: trade pixels for bytes.
                edge = edge * 3 / 4
            }
            null
        }.getOrNull()
    }

    /**
     * Re-encodes an already-stored photo if it is too large to live in a row
     * and a Base64 export, or null when it is already in shape.
     *
     * Leaves already-compact photos alone.
     */
    fun shrinkIfLarge(jpeg: ByteArray): ByteArray? = runCatching {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // Bytes that do not decode as an image are left as they are.
        if (bounds.outWidth <= 0) return@runCatching null

        val alreadyInShape = jpeg.size <= MAX_BYTES && maxOf(bounds.outWidth, bounds.outHeight) <= SIZE_PX
        if (alreadyInShape) return@runCatching null

        // Sampling keeps the longer edge at or above SIZE_PX: 3000x2000 is sampled by 4 to
        // 750x500, then the centred 500 square at left 125 is encoded.
        val bitmap = decodeForDisplay(jpeg, SIZE_PX) ?: return@runCatching null
        val square = minOf(bitmap.width, bitmap.height)
        val cropped = encode(bitmap, (bitmap.width - square) / 2, (bitmap.height - square) / 2, square)
        bitmap.recycle()
        cropped
    }.getOrNull()

    /** Decodes a stored avatar for display, sampled so the decode stays small. */
    fun decodeForDisplay(jpeg: ByteArray, maxSidePx: Int): Bitmap? = runCatching {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)

        options.inJustDecodeBounds = false
        // Undecodable bytes leave outWidth at -1, which gives a sample of 1, and the check below
        // returns null.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxOf(1, maxSidePx))
        if (options.outWidth > 0 && options.outHeight > 0) {
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        } else {
            null
        }
    }.getOrNull()

    /** Where the camera writes its full-resolution shot before we crop it. */
    fun cameraFile(context: Context): File {
        // The name is fixed, so each camera shot replaces the previous one.
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        return File(dir, "profile_photo.jpg")
    }

    /**
     * The authority must match the app's declared FileProvider and the file must lie under its
     * configured paths, or getUriForFile throws.
     */
    fun cameraUri(context: Context): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        cameraFile(context),
    )
}
