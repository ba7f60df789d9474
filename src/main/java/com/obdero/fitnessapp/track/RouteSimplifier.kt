/*
 * Simplifies a track with Douglas-Peucker, using a stack of index ranges instead of recursion and
 * a flag array for kept points. Each popped range keeps its interior point farthest from the chord
 * if that exceeds the tolerance, then pushes both halves.
 */
package com.obdero.fitnessapp.track

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Ramer-Douglas-Peucker simplification over (lat, lng). Epsilon
 * distance is perpendicular metres on an equirectangular projection.
 */
object RouteSimplifier {

    /** Endpoints always kept. [toleranceM] is the DP epsilon. */
    fun simplify(points: List<TrackPoint>, toleranceM: Double = 3.0): List<TrackPoint> {
        // With fewer than three points there is nothing between the endpoints to drop, so the
        // input list itself is returned.
        if (points.size < 3) return points
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true

        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.size - 1)
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            var maxD = 0.0
            var idx = -1
            for (i in a + 1 until b) {
                val d = distanceToSegment(points[i], points[a], points[b])
                if (d > maxD) {
                    maxD = d
                    idx = i
                }
            }
            // A range with no interior point, or one whose interior lies exactly on the chord,
            // leaves idx at -1 and is not split.
            if (idx >= 0 && maxD > toleranceM) {
                keep[idx] = true
                stack.addLast(a to idx)
                stack.addLast(idx to b)
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }

    private fun distanceToSegment(p: TrackPoint, a: TrackPoint, b: TrackPoint): Double {
        val mPerDegLat = 111_320.0
        // At latitude 60 one degree of longitude is about 55,660 m.
        val mPerDegLng = 111_320.0 * cos(Math.toRadians(a.lat))
        val px = (p.lng - a.lng) * mPerDegLng
        val py = (p.lat - a.lat) * mPerDegLat
        val bx = (b.lng - a.lng) * mPerDegLng
        val by = (b.lat - a.lat) * mPerDegLat
        // If a and b coincide, len2 is zero and t is 0, giving the plain distance from a.
        val len2 = bx * bx + by * by
        val t = if (len2 == 0.0) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
        val dx = px - t * bx
        val dy = py - t * by
        return sqrt(dx * dx + dy * dy)
    }
}
