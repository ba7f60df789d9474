/*
 * Draws the avatar into a new square ARGB bitmap in two layers. The first is a filled circle
 * holding either the decoded photo, scaled and centred through a BitmapShader, or the name's
 * uppercased first letter. The second is an optional stroked ring whose colour comes from the
 * frame tier.
 */
package com.obdero.fitnessapp.levels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.obdero.fitnessapp.profile.ProfilePhoto

/**
 * The avatar as a plain bitmap, for places outside Compose (the level-up notification, share
 * cards): the photo center-cropped in a circle, or the name's initial on the accent colour, with
 * the equipped frame drawn as a ring.
 */
object AvatarBitmap {

    fun render(
        context: Context,
        photoJpeg: ByteArray?,
        frame: FrameTier?,
        accent: Color,
        sizePx: Int = 192,
        fullName: String? = null,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The ring takes 8% of the size and the circle shrinks by that much: at 192 px with a
        // frame, the ring is 15.36 and the radius 80.64.
        val ring = if (frame != null) sizePx * 0.08f else 0f
        val c = sizePx / 2f
        val r = c - ring
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val photo = photoJpeg?.let { ProfilePhoto.decodeForDisplay(it, sizePx) }
        if (photo != null) {
            // Scales the shorter side to the circle's diameter, which center-crops the photo: a
            // 400×300 photo at radius 80.64 gets 161.28/300 ≈ 0.538.
            val scale = 2 * r / minOf(photo.width, photo.height)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(c - photo.width * scale / 2, c - photo.height * scale / 2)
            }
            paint.shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(matrix) }
            canvas.drawCircle(c, c, r, paint)
            // Cleared so the ring below draws in a plain colour.
            paint.shader = null
        } else {
            paint.color = accent.toArgb()
            canvas.drawCircle(c, c, r, paint)
            paint.color = android.graphics.Color.WHITE
            paint.textSize = r
            paint.textAlign = Paint.Align.CENTER
            val initial = fullName?.trim()?.firstOrNull()?.uppercase() ?: "?"
            // Shifting the baseline by half of ascent plus descent centres the glyph vertically; a
            // blank or null name shows "?".
            canvas.drawText(initial, c, c - (paint.descent() + paint.ascent()) / 2, paint)
        }
        if (frame != null) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ring
            // FrameTier has more entries than there are colours, so ANIMATED_30 and later all
            // clamp to the last colour.
            paint.color = FRAME_COLORS[frame.ordinal.coerceAtMost(FRAME_COLORS.lastIndex)]
            // The stroke is centred half a ring in from the edge, so the ring fills the band
            // between r and the bitmap edge.
            canvas.drawCircle(c, c, c - ring / 2, paint)
        }
        return bitmap
    }

    // Bronze, silver, gold, platinum, diamond; the animated frames share the last colour.
    private val FRAME_COLORS = intArrayOf(0xFFB0703C.toInt(), 0xFFC0C4CC.toInt(), 0xFFE8B923.toInt(), 0xFFD9E4EC.toInt(), 0xFF7FD8F5.toInt(), 0xFFFF8A1F.toInt())
}
