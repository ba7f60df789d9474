package com.obdero.fitnessapp.share

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object ShareGeometry {
    /** Source-bitmap crop that cover-fits the photo into `targetW`x`targetH`, placed within the
     *  overflow according to the photo's focal point. */
    fun photoCrop(
        photo: SharePhoto,
        targetW: Int,
        targetH: Int,
    ): Box {
        // Cover-fit uses the larger ratio, so the photo fills both sides and overflows on at most
        // one. For example, a 4000x3000 photo into 1080x1920 gives scale 0.64, a 1687.5x3000 crop,
        // and left 1156.25 at focusX 0.5.
        val scale = max(targetW / photo.width.toFloat(), targetH / photo.height.toFloat())
        val cropW = targetW / scale
        val cropH = targetH / scale
        val left = (photo.width.toFloat() - cropW) * photo.focusX.coerceIn(0f, 1f)
        val top = (photo.height.toFloat() - cropH) * photo.focusY.coerceIn(0f, 1f)
        return Box(left, top, left + cropW, top + cropH)
    }

    /** Applies a background drag to the focal point without changing zoom. On an axis without
     *  overflow the focus is reset to the center. */
    fun dragFocus(
        photo: SharePhoto,
        targetW: Int,
        targetH: Int,
        dxPx: Float,
        dyPx: Float,
    ): SharePhoto {
        val scale = max(targetW / photo.width.toFloat(), targetH / photo.height.toFloat())
        // Overflow is measured in target pixels, so a drag across the whole overflow moves focus
        // from 0 to 1. For example, with excessW 500, dx 100 lowers focusX by 0.2.
        val excessW = photo.width * scale - targetW
        val excessH = photo.height * scale - targetH
        // Dragging right/down reveals the left/top part of the source, i.e. reduces focus.
        val focusX = if (excessW > 0.5f) photo.focusX - dxPx / excessW else 0.5f
        val focusY = if (excessH > 0.5f) photo.focusY - dyPx / excessH else 0.5f
        return photo.copy(focusX = focusX.coerceIn(0f, 1f), focusY = focusY.coerceIn(0f, 1f))
    }

    /** Projects a GPS route to `box` (a pixel rect on the canvas): equirectangular projection
     *  with the longitude axis corrected by cos(mean latitude), aspect-fitted and centered. */
    fun fitRoute(
        route: List<Pair<Double, Double>>,
        box: Box,
        tolerance: Double = 0.0015,
    ): List<Pair<Float, Float>> {
        if (route.size < 2) return emptyList()
        val meanLat = route.map { it.first }.average()
        val cosLat = cos(Math.toRadians(meanLat))
        // Project so x grows east and y grows south (north up on screen), both normalized to a
        // unit extent on the longer axis (preserving the track's shape and aspect).
        val projected = route.map { (it.second * cosLat) to (-it.first) }
        val minX = projected.minOf { it.first }
        val maxX = projected.maxOf { it.first }
        val minY = projected.minOf { it.second }
        val maxY = projected.maxOf { it.second }
        // The floor keeps identical points from dividing by zero.
        val span = max(maxX - minX, maxY - minY).coerceAtLeast(1e-9)
        val unit =
            projected.map { (x, y) ->
                ((x - minX) / span) to ((y - minY) / span)
            }
        // Tolerance is a fraction of the longer side, so 0.0015 is 0.15% regardless of route size.
        val simplified = simplify(unit, tolerance)
        // Aspect-fit the normalized track into the box, centered.
        val shapeW = (maxX - minX) / span
        val shapeH = (maxY - minY) / span
        // One of shapeW and shapeH is 1. The floor turns a zero-thin axis into a huge ratio, so
        // min picks the other axis.
        val fit = min(box.width / shapeW.coerceAtLeast(1e-9), box.height / shapeH.coerceAtLeast(1e-9))
        val left = box.left + (box.width - shapeW * fit) / 2.0
        val top = box.top + (box.height - shapeH * fit) / 2.0
        return simplified.map { (ux, uy) -> (left + ux * fit).toFloat() to (top + uy * fit).toFloat() }
    }

    /** Projects a GPS route to metres centered on its bounding box, returning the simplified
     *  points together with the route's width and height in metres. */
    fun projectRoute(
        route: List<Pair<Double, Double>>,
        tolerance: Double = 0.0015,
    ): ProjectedRoute? {
        if (route.isEmpty()) return null
        // This is the approximate length of one degree of latitude.
        val metersPerDegree = 111_320.0
        val cosLat = cos(Math.toRadians(route.map { it.first }.average()))
        val projected = route.map { (it.second * cosLat * metersPerDegree) to (-it.first * metersPerDegree) }
        val minX = projected.minOf { it.first }
        val maxX = projected.maxOf { it.first }
        val minY = projected.minOf { it.second }
        val maxY = projected.maxOf { it.second }
        val span = max(maxX - minX, maxY - minY).coerceAtLeast(1e-9)
        val unit =
            projected.map { (x, y) ->
                ((x - minX) / span) to ((y - minY) / span)
            }
        // Simplifying in unit space keeps the tolerance relative. Points are then scaled back to
        // metres.
        val simplified = simplify(unit, tolerance)
        // These are half-extents measured from the minimum, so subtracting them centres the box on
        // (0,0).
        val centerX = (maxX - minX) / 2.0
        val centerY = (maxY - minY) / 2.0
        val points = simplified.map { (ux, uy) -> (ux * span - centerX) to (uy * span - centerY) }
        return ProjectedRoute(points, maxX - minX, maxY - minY)
    }

    /** True when [route]'s bounding box is big enough to read as a traced shape (≥ [minMeters]). */
    fun isDrawable(
        route: List<Pair<Double, Double>>,
        minMeters: Double = 30.0,
    ): Boolean {
        if (route.size < 2) return false
        val mPerDegLat = 111_320.0
        val cosLat = cos(Math.toRadians(route.map { it.first }.average()))
        val heightM = (route.maxOf { it.first } - route.minOf { it.first }) * mPerDegLat
        val widthM = (route.maxOf { it.second } - route.minOf { it.second }) * mPerDegLat * cosLat
        return max(heightM, widthM) >= minMeters
    }

    /** Ramer–Douglas–Peucker on a planar polyline, tolerance in the same units as the points.
     *  Iterative, using an explicit stack. Endpoints are always kept. */
    fun simplify(
        points: List<Pair<Double, Double>>,
        tolerance: Double,
    ): List<Pair<Double, Double>> {
        // With fewer than three points nothing can be dropped, so the input list is returned as
        // is.
        if (points.size < 3) return points
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.lastIndex] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.lastIndex)
        while (stack.isNotEmpty()) {
            val (lo, hi) = stack.removeLast()
            var maxDist = 0.0
            var index = -1
            for (i in lo + 1 until hi) {
                val d = distanceToSegment(points[i], points[lo], points[hi])
                if (d > maxDist) {
                    maxDist = d
                    index = i
                }
            }
            // The index stays -1 when the range has no interior points or they all lie at distance
            // 0. Such ranges end there.
            if (index >= 0 && maxDist > tolerance) {
                keep[index] = true
                stack.addLast(lo to index)
                stack.addLast(index to hi)
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }

    private fun distanceToSegment(
        p: Pair<Double, Double>,
        a: Pair<Double, Double>,
        b: Pair<Double, Double>,
    ): Double {
        val dx = b.first - a.first
        val dy = b.second - a.second
        val lengthSq = dx * dx + dy * dy
        // A zero-length segment is measured as the distance to the single point.
        if (lengthSq == 0.0) return hypot(p.first - a.first, p.second - a.second)
        // Clamping t measures to the segment itself, not the infinite line.
        val t = (((p.first - a.first) * dx + (p.second - a.second) * dy) / lengthSq).coerceIn(0.0, 1.0)
        return hypot(p.first - (a.first + t * dx), p.second - (a.second + t * dy))
    }

    /** Largest power-of-two sample size that keeps the decoded image's short side at least
     *  [minShortSide]; 1 when the image is already smaller. */
    fun sampleSize(
        width: Int,
        height: Int,
        minShortSide: Int = 1080,
    ): Int {
        var sample = 1
        // For a 4000x3000 image with a minimum of 1080, 3000/2 = 1500 passes and 3000/4 = 750
        // fails, so the result is 2.
        while (min(width, height) / (sample * 2) >= minShortSide) sample *= 2
        return sample
    }
}
