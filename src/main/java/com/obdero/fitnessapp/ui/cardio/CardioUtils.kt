package com.obdero.fitnessapp.ui.cardio

/** Pace arithmetic shared by the cardio screens, the tracking service and the stored sessions. */
object CardioUtils {

    /** Below this distance a pace is too unsteady to show. */
    private const val MIN_DISPLAY_METERS = 10.0

    /** Average pace in seconds per meter; 0 when there is no distance to divide by. */
    fun calculatePace(seconds: Int, meters: Double): Double =
        if (meters > 0.0) seconds / meters else 0.0

    /** The pace for display, or null until there is time and enough distance to show one. */
    fun paceOrNullForDisplay(seconds: Int, meters: Double): Double? =
        if (seconds > 0 && meters >= MIN_DISPLAY_METERS) calculatePace(seconds, meters) else null
}
