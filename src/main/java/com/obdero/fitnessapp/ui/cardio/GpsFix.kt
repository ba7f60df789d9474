package com.obdero.fitnessapp.ui.cardio

import org.osmdroid.util.GeoPoint

/** A GPS fix with derived readiness: ready once accuracy is within 25 meters. */
data class GpsFix(val point: GeoPoint, val accuracyMeters: Float) {
    /**
     * The bound is inclusive, so exactly 25 meters counts as ready.
     */
    val ready: Boolean get() = accuracyMeters <= 25f
}
