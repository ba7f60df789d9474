package com.obdero.fitnessapp.ui.cardio

import com.obdero.fitnessapp.service.CardioTrackingSnapshot

import org.osmdroid.util.GeoPoint

fun outdoorDisplay(
    snapshot: CardioTrackingSnapshot,
    interrupted: InterruptedSessionUi?,
): OutdoorDisplay =
    when {
        // A running session takes precedence over any interrupted summary.
        snapshot.isRunning ->
            OutdoorDisplay(
                elapsedSec = snapshot.elapsedSec,
                distanceMeters = snapshot.distanceMeters,
                steps = snapshot.steps,
                caloriesBurned = snapshot.caloriesBurned,
                pathPoints = snapshot.pathPoints,
                movingSec = snapshot.movingSec,
                // No pace while paused. Stopped but not paused keeps the
                // pace visible.
                currentPaceSecPerMeter = if (snapshot.isPaused) null else snapshot.currentPaceSecPerMeter,
                avgPaceSecPerMeter = snapshot.avgPaceSecPerMeter,
                pathBreaks = snapshot.pathBreaks,
                stopped = snapshot.isStopped && !snapshot.isPaused,
            )
        // Interrupted sessions show no current pace and never show stopped; average pace is
        // derived from moving time.
        interrupted != null ->
            OutdoorDisplay(
                elapsedSec = interrupted.elapsedSec,
                distanceMeters = interrupted.distanceMeters,
                steps = interrupted.steps,
                caloriesBurned = interrupted.caloriesBurned,
                pathPoints = interrupted.pathPoints,
                movingSec = interrupted.movingSec,
                pathBreaks = interrupted.pathBreaks,
                avgPaceSecPerMeter =
                    CardioUtils.paceOrNullForDisplay(
                        interrupted.movingSec,
                        interrupted.distanceMeters,
                    ),
            )
        else -> OutdoorDisplay()
    }

/**
 * The route's contiguous runs, split at the break indices, so gaps in the
 * path are not bridged by a drawn straight line.
 */
fun routeRuns(
    points: List<GeoPoint>,
    breaks: List<Int>,
): List<List<GeoPoint>> {
    // An empty path yields no runs rather than one empty run.
    if (points.isEmpty()) return emptyList()
    // Example: 5 points with breaks [3, 0, 7, 3] keep only 3, giving cuts [0, 3, 5] and runs 0..2
    // and 3..4.
    val cuts = (listOf(0) + breaks.filter { it in 1 until points.size }.sorted() + points.size).distinct()
    // subList returns views backed by points, not copies.
    return cuts.zipWithNext { from, to -> points.subList(from, to) }
}
