/*
 * Computes the haversine distance in metres between two coordinates given in degrees, either
 * directly or from two TrackPoints.
 */
package com.obdero.fitnessapp.track

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance between two positions (haversine, mean Earth radius). */
object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // Rounding can push h slightly above 1, where asin would return NaN. Capping it keeps
        // antipodal points at π × R ≈ 20,015 km.
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceAtMost(1.0)))
    }

    fun meters(a: TrackPoint, b: TrackPoint): Double = meters(a.lat, a.lng, b.lat, b.lng)
}
