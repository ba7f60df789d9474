/*
 * Paints a gradient spec's layers in order onto a canvas, each filling the full rectangle, so
 * later layers sit over earlier ones and blend by their alpha. Linear and radial layers give
 * positions as fractions that are scaled by width and height. Angled layers get their endpoints
 * from angledLine. If grain is on, the lazily built noise tile is repeated across the whole
 * rectangle last, and swatch renders a square preview through the same path.
 */
package com.obdero.fitnessapp.share

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Laying a [GradientSpec] onto a [Canvas]. */
object ShareGradientPainter {

    /** Side length, in pixels, of the repeating grain tile. */
    const val GRAIN_TILE = 128
    /**
     * Alpha of every grain pixel, out of 255.
     */
    const val GRAIN_ALPHA = 8

    /**
     * Must be nonzero, because a xorshift state of zero stays zero and would give a flat tile.
     */
    private const val GRAIN_SEED = 3341

    /** Grey xorshift noise at a faint alpha, tiled over the card when grain is on. */
    val grainTile: Bitmap by lazy {
        val grid = IntArray(GRAIN_TILE * GRAIN_TILE)
        var state = GRAIN_SEED
        for (i in grid.indices) {
            state = state xor (state shl 13)
            state = state xor (state ushr 17)
            state = state xor (state shl 5)
            // Takes the top byte of the state as a grey level from 0 to 255.
            val shade = state ushr 24 and 0xFF
            grid[i] = Color.argb(GRAIN_ALPHA, shade, shade, shade)
        }
        Bitmap.createBitmap(grid, GRAIN_TILE, GRAIN_TILE, Bitmap.Config.ARGB_8888)
    }

    fun draw(canvas: Canvas, spec: GradientSpec, w: Float, h: Float) {
        for (layer in spec.layers) {
            // A fresh paint for each layer, so one layer's colour or shader never carries into the
            // next.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            when (layer) {
                is GradientLayer.Solid -> paint.color = layer.color
                is GradientLayer.Linear -> paint.shader = LinearGradient(
                    layer.x0 * w, layer.y0 * h, layer.x1 * w, layer.y1 * h,
                    layer.stops.map { it.color }.toIntArray(),
                    layer.stops.map { it.at }.toFloatArray(),
                    Shader.TileMode.CLAMP,
                )
                is GradientLayer.Angled -> {
                    val line = angledLine(layer.degrees, w, h)
                    paint.shader = LinearGradient(
                        line[0], line[1], line[2], line[3],
                        layer.stops.map { it.color }.toIntArray(),
                        layer.stops.map { it.at }.toFloatArray(),
                        Shader.TileMode.CLAMP,
                    )
                }
                is GradientLayer.Radial -> {
                    // Fades from the layer colour at the given alpha to fully transparent.
                    val alpha = (layer.alpha * 255f).toInt().coerceIn(0, 255)
                    // Keeps only the RGB, so the outer stop is the same colour at zero alpha
                    // rather than transparent black.
                    val rgb = layer.color and 0x00FFFFFF
                    paint.shader = RadialGradient(
                        layer.cx * w, layer.cy * h,
                        (layer.radius * w).coerceAtLeast(1f),
                        alpha.shl(24) or rgb, rgb, Shader.TileMode.CLAMP,
                    )
                }
            }
            canvas.drawRect(0f, 0f, w, h, paint)
        }
        if (spec.grain) {
            val paint = Paint().apply {
                shader = BitmapShader(grainTile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            }
            canvas.drawRect(0f, 0f, w, h, paint)
        }
    }

    /** Endpoints stretching far enough that the gradient covers corner to
     *  corner at any angle. */
    fun angledLine(degrees: Float, w: Float, h: Float): List<Float> {
        val rad = Math.toRadians(degrees.toDouble())
        val dx = sin(rad).toFloat()
        // Negating cos makes 0 degrees point up toward y = 0 and 90 degrees point right.
        val dy = -cos(rad).toFloat()
        // Projects the card onto the direction to get the half-length. For example, 90 degrees on
        // a 100 by 50 card gives dx = 1 and dy ≈ 0, so reach is 50 and the line runs from (0, 25)
        // to (100, 25).
        val reach = (abs(w * dx) + abs(h * dy)) / 2f
        return listOf(
            w / 2f - dx * reach, h / 2f - dy * reach,
            w / 2f + dx * reach, h / 2f + dy * reach,
        )
    }

    fun swatch(spec: GradientSpec, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Draws at size by size, so the spec's fractions map onto a square.
        draw(Canvas(bitmap), spec, size.toFloat(), size.toFloat())
        return bitmap
    }
}
