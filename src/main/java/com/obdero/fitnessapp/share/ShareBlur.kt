package com.obdero.fitnessapp.share

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blur strength on one scale (0 = sharp … 100 = max).
 *
 * It's resolution-independent: the radius is expressed as a fraction of the
 * short card side.
 */
object ShareBlur {
    /** The maximum blur value; values are clamped to `0..MAX`. */
    const val MAX = 100

    /** Blur radius at [MAX] as a fraction of the short card side. */
    const val MAX_FRACTION = 0.025f

    // Radius the blur is *performed* at, in (work-resolution) pixels. Keeping
    // this constant makes the blur look independent of the source/card size.
    private const val WORK_RADIUS = 6f

    /** Blur radius in output pixels for a slider [value], relative to the short side. */
    fun radius(value: Int, shortSide: Int): Float =
        (value.coerceIn(0, MAX) / MAX.toFloat()) * MAX_FRACTION * shortSide

    /**
     * Radius to use on the photo's own pixel grid for a photo that fills a
     * `cardW × cardH` card. The photo is scaled with
     * `scale = max(cardW/photoW, cardH/photoH)`, so one photo pixel covers
     * `scale` card pixels — dividing by `scale` keeps the blur the same size
     * on the card.
     */
    fun photoRadius(value: Int, photoW: Int, photoH: Int, cardW: Int, cardH: Int): Float {
        // Example: a 3000×2000 photo on a 1080×1920 card gives scale = max(0.36, 0.96) = 0.96, so
        // radius(100, 1080) = 27 card px becomes about 28 photo px.
        val scale = maxOf(cardW / photoW.toFloat(), cardH / photoH.toFloat())
        return radius(value, minOf(cardW, cardH)) / scale
    }

    /** Returns a blurred ARGB_8888 copy of [source]; the original is untouched. */
    fun blur(source: Bitmap, radius: Float): Bitmap {
        // Below half a pixel the blur would not show. A copy is still returned, so callers always
        // get a separate ARGB_8888 bitmap.
        if (radius < 0.5f) return source.copy(Bitmap.Config.ARGB_8888, false)

        // How much to shrink the image so the blur is performed at WORK_RADIUS.
        val factor = maxOf(1f, radius / WORK_RADIUS)
        // Example: radius 30 gives factor 5, so a 1000 px side is blurred at 200 px. max(1, …)
        // keeps each side at least one pixel.
        val sw = max(1, (source.width / factor).roundToInt())
        val sh = max(1, (source.height / factor).roundToInt())

        // The source is downscaled by `factor` and the blur sampled at
        // `radius / factor`, so the spread at full size ≈ radius.
        val small = Bitmap.createScaledBitmap(source, sw, sh, true)
            .let { if (it.config == Bitmap.Config.ARGB_8888) it else it.copy(Bitmap.Config.ARGB_8888, false) }

        val pixels = IntArray(sw * sh)
        small.getPixels(pixels, 0, sw, 0, 0, sw, sh)
        // ceil and max(1, …) keep r at 1 or more; stackBlur returns without blurring when r < 1.
        stackBlur(pixels, sw, sh, max(1, ceil(radius / factor).toInt()))
        val blurred = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888)

        // Stretch back to the source size.
        return Bitmap.createScaledBitmap(blurred, source.width, source.height, true)
    }

    /**
     * Two-pass (horizontal, then vertical) "stack blur" — a close cousin of a
     * Gaussian blur — applied in place to [pixels]; the output is fully opaque.
     */
    fun stackBlur(pixels: IntArray, w: Int, h: Int, r: Int) {
        if (r < 1 || w < 1 || h < 1) return
        // The weights r+1-|j| sum to (r+1)², and div2 equals that. Example: r = 6 gives div = 13,
        // c = 7, div2 = 49.
        val div = r + r + 1
        val c = (div + 1) shr 1
        val div2 = c * c

        // Channel sums go to separate arrays because the vertical pass must read the row-blurred
        // values while writing results into `pixels`.
        val red = IntArray(w * h)
        val grn = IntArray(w * h)
        val blu = IntArray(w * h)
        val stack = Array(div) { IntArray(3) }

        var yi = 0
        for (y in 0 until h) {
            var rs = 0; var gs = 0; var bs = 0
            var rin = 0; var gin = 0; var bin = 0
            var rout = 0; var gout = 0; var bout = 0
            for (j in -r..r) {
                // Pixels past the row ends are clamped to the edge pixel, so the borders do not
                // darken.
                val p = pixels[yi + minOf(w - 1, maxOf(j, 0))]
                val s = stack[j + r]
                s[0] = (p shr 16) and 0xff; s[1] = (p shr 8) and 0xff; s[2] = p and 0xff
                val rbs = r + 1 - abs(j)
                rs += s[0] * rbs; gs += s[1] * rbs; bs += s[2] * rbs
                // rin sums the incoming right half (j > 0). rout sums the outgoing left half,
                // including the centre.
                if (j > 0) { rin += s[0]; gin += s[1]; bin += s[2] } else { rout += s[0]; gout += s[1]; bout += s[2] }
            }
            var sp = r
            for (x in 0 until w) {
                red[yi + x] = rs / div2; grn[yi + x] = gs / div2; blu[yi + x] = bs / div2
                rs -= rout; gs -= gout; bs -= bout
                // The stack is a ring buffer; this slot holds the value leaving the window and is
                // reused for the one entering it.
                var s = stack[(sp - r + div) % div]
                rout -= s[0]; gout -= s[1]; bout -= s[2]
                val p = pixels[yi + minOf(x + r + 1, w - 1)]
                s[0] = (p shr 16) and 0xff; s[1] = (p shr 8) and 0xff; s[2] = p and 0xff
                rin += s[0]; gin += s[1]; bin += s[2]
                rs += rin; gs += gin; bs += bin
                sp = (sp + 1) % div
                s = stack[sp]
                rout += s[0]; gout += s[1]; bout += s[2]
                rin -= s[0]; gin -= s[1]; bin -= s[2]
            }
            yi += w
        }

        for (x in 0 until w) {
            var rs = 0; var gs = 0; var bs = 0
            var rin = 0; var gin = 0; var bin = 0
            var rout = 0; var gout = 0; var bout = 0
            for (j in -r..r) {
                val yp = minOf(h - 1, maxOf(j, 0)) * w + x
                val s = stack[j + r]
                s[0] = red[yp]; s[1] = grn[yp]; s[2] = blu[yp]
                val rbs = r + 1 - abs(j)
                rs += s[0] * rbs; gs += s[1] * rbs; bs += s[2] * rbs
                if (j > 0) { rin += s[0]; gin += s[1]; bin += s[2] } else { rout += s[0]; gout += s[1]; bout += s[2] }
            }
            var sp = r
            var yp = x
            for (y in 0 until h) {
                // Alpha is always set to 0xff; source transparency is dropped.
                pixels[yp] = (0xff shl 24) or
                    ((rs / div2) shl 16) or ((gs / div2) shl 8) or (bs / div2)
                rs -= rout; gs -= gout; bs -= bout
                var s = stack[(sp - r + div) % div]
                rout -= s[0]; gout -= s[1]; bout -= s[2]
                val idx = x + minOf(y + r + 1, h - 1) * w
                s[0] = red[idx]; s[1] = grn[idx]; s[2] = blu[idx]
                rin += s[0]; gin += s[1]; bin += s[2]
                rs += rin; gs += gin; bs += bin
                sp = (sp + 1) % div
                s = stack[sp]
                rout += s[0]; gout += s[1]; bout += s[2]
                rin -= s[0]; gin -= s[1]; bin -= s[2]
                yp += w
            }
        }
    }
}
