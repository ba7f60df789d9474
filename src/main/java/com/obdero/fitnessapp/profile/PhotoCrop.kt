package com.obdero.fitnessapp.profile

import kotlin.math.roundToInt

/**
 * The crop-circle viewport math, as pure functions so it can be reasoned about
 * and unit tested without any Compose or touch machinery in the way.
 *
 * Everything is expressed in *viewport* coordinates: the on-screen square the
 * user drags the photo around inside. The fixed crop circle always sits dead
 * centre of that square, and always has the same diameter.
 */
object PhotoCrop {

    /** How far the user may zoom beyond the "fill the circle" baseline. */
    const val MAX_ZOOM = 5f

    /**
     * width and height are the viewport square; diameter is the crop circle's.
     * circleLeft/circleTop give the circle's bounding-box corner, e.g. width 400 with diameter 300
     * gives 50.
     */
    data class Viewport(
        val width: Float,
        val height: Float,
        val diameter: Float,
    ) {
        val circleLeft: Float get() = (width - diameter) / 2f
        val circleTop: Float get() = (height - diameter) / 2f
    }

    /**
     * scale is viewport pixels per source pixel; left/top place the image's top-left corner in
     * viewport coordinates, usually zero or negative.
     */
    data class Frame(
        val scale: Float,
        val left: Float,
        val top: Float,
    )

    /**
     * The scale at which the picture exactly fills the circle: the shorter
     * side from edge to edge. Also the floor zoom.
     */
    fun minScale(imageWidth: Int, imageHeight: Int, viewport: Viewport): Float =
        viewport.diameter / minOf(imageWidth, imageHeight)

    /** Centred, filling the circle. */
    fun initial(imageWidth: Int, imageHeight: Int, viewport: Viewport): Frame {
        val scale = minScale(imageWidth, imageHeight, viewport)
        /**
         * Example: a 1000x500 image in a 400 viewport with a 300 circle gets scale 0.6 and is
         * drawn 600x300 at left -100, top 50.
         */
        return Frame(
            scale = scale,
            left = (viewport.width - imageWidth * scale) / 2f,
            top = (viewport.height - imageHeight * scale) / 2f,
        )
    }

    /**
     * Applies one gesture event: a zoom factor and a pan delta, both delivered
     * relative to the [centroidX]/[centroidY] the fingers sit over.
     *
     * Zoom is anchored there, so the point under the fingers stays put and the
     * image *appears* to grow under them instead of drifting away.
     */
    fun transform(
        frame: Frame,
        imageWidth: Int,
        imageHeight: Int,
        viewport: Viewport,
        zoom: Float,
        centroidX: Float,
        centroidY: Float,
        panX: Float,
        panY: Float,
    ): Frame {
        val floor = minScale(imageWidth, imageHeight, viewport)
        val newScale = (frame.scale * zoom).coerceIn(floor, floor * MAX_ZOOM)
        // Re-derive scale from the value actually clamped, so a zoom that
        // slams into a limit cannot leave the anchor point wandering.
        val applied = newScale / frame.scale

        // Keeps the image point under the centroid fixed: centroid 200, left 0, applied 2 gives
        // left -200, so source offset 200 lands at 200 again. The pan is added afterwards.
        val left = centroidX - (centroidX - frame.left) * applied + panX
        val top = centroidY - (centroidY - frame.top) * applied + panY

        return clamp(Frame(newScale, left, top), imageWidth, imageHeight, viewport)
    }

    /**
     * Keeps the picture inside the circle so the crop can never go blank.
     * Pinned to the circle, not the viewport, because that is what gets cut.
     */
    fun clamp(frame: Frame, imageWidth: Int, imageHeight: Int, viewport: Viewport): Frame {
        // A frame below the floor is lifted to it first, so the image always spans the circle's
        // diameter.
        val scale = maxOf(frame.scale, minScale(imageWidth, imageHeight, viewport))
        val imageWidthPx = imageWidth * scale
        val imageHeightPx = imageHeight * scale

        // The image's right edge may not pass left of the circle's right edge, and maxLeft stops
        // its left edge from entering the circle.
        val minLeft = viewport.circleLeft + viewport.diameter - imageWidthPx
        val maxLeft = viewport.circleLeft
        val minTop = viewport.circleTop + viewport.diameter - imageHeightPx
        val maxTop = viewport.circleTop

        return Frame(
            scale = scale,
            left = within(frame.left, minLeft, maxLeft),
            top = within(frame.top, minTop, maxTop),
        )
    }

    /**
     * When the bounds cross, the image is pinned to the circle's left/top edge rather than letting
     * coerceIn throw.
     */
    private fun within(value: Float, min: Float, max: Float): Float =
        if (min > max) max else value.coerceIn(min, max)

    /**
     * The square of *source* pixels that the circle covers, as
     * (left, top, size), to feed [ProfilePhoto.encode].
     */
    fun sourceSquare(
        frame: Frame,
        imageWidth: Int,
        imageHeight: Int,
        viewport: Viewport,
    ): Triple<Int, Int, Int> {
        // Source pixels spanned by the circle, e.g. 300 / 0.6 = 500. Capped at the shorter side so
        // rounding cannot run past the image.
        val size = (viewport.diameter / frame.scale).roundToInt()
            .coerceIn(1, minOf(imageWidth, imageHeight))
        // With the frame above, (50 - (-100)) / 0.6 = 250, the centred column of the 1000-wide
        // image. Clamped so the square stays inside.
        val left = ((viewport.circleLeft - frame.left) / frame.scale).roundToInt()
            .coerceIn(0, maxOf(0, imageWidth - size))
        val top = ((viewport.circleTop - frame.top) / frame.scale).roundToInt()
            .coerceIn(0, maxOf(0, imageHeight - size))
        return Triple(left, top, size)
    }
}
