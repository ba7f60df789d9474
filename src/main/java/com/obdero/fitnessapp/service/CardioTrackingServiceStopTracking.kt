package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.track.TrackRecorder
import com.obdero.fitnessapp.track.WalkRunClassifier
import com.obdero.fitnessapp.ui.cardio.CardioUtils
import kotlinx.coroutines.sync.withLock

private suspend fun CardioTrackingService.stopTrackingSession(
    dbId: Long?,
    start: Long,
    liveSegments: List<Segment>,
    liveCalories: Double,
    finalDurationSec: Int,
    finalDistance: Double,
    finalSteps: Int,
    finalMovingSec: Int,
    result: String,
) {
    // Without a row id there is no stored walk/run log, so the live segments are used.
    val walkRunEvents = dbId?.let { id ->
        dbMutex.withLock { cardioRepository.getWalkRunLog(id) }
    }.orEmpty()
    val ended = WalkRunClassifier.endOfSession(walkRunEvents.map { it.toSecond() })
    // Segments classified from the persisted log win over the live ones when present.
    val segments = if (ended.isNotEmpty()) engine.withCalories(ended) else liveSegments
    // An empty segment list falls back to the live calorie total instead of summing to zero.
    val calories = segments.takeIf { it.isNotEmpty() }?.sumOf { it.kcal } ?: liveCalories
    val title = SessionSegments.title(segments) ?: "Outdoor session"
    val session = CardioSession(
        timestamp = start,
        activityType = "outdoor",
        durationSeconds = finalDurationSec,
        distanceMeters = finalDistance,
        steps = finalSteps,
        averagePace = CardioUtils.calculatePace(finalMovingSec, finalDistance),
        caloriesBurned = calories,
        notes = "",
        splitMarks = TrackRecorder.encodeMarks(engine.splitMarks),
        movingSeconds = finalMovingSec,
        segments = SessionSegments.encode(segments),
        recordedStepGapMeters = engine.stepGapMeters,
        name = title,
    )
    val savedId = dbMutex.withLock {
        // Without a row id the session was never persisted, so a new row is inserted and the route
        // points are keyed to the id it returns; otherwise the existing row is finalized in place.
        if (dbId == null) {
            cardioRepository.saveCardioSession(session).also { id ->
                cardioRepository.saveRoutePoints(
                    engine.routePoints.map { point ->
                        RoutePoint(
                            sessionId = id,
                            latitude = point.latitude,
                            longitude = point.longitude,
                            timestamp = point.timestamp,
                            steps = point.steps,
                        )
                    },
                )
            }
        } else {
            cardioRepository.finalizeActiveSession(dbId, session)
        }
    }

    // Result logging and diagnostics linking only run for sessions that already had a row.
    dbId?.let { id ->
        logSessionResult(id, start, result)
        TrackingDiagnostics.linkSavedSession(this, id, start, savedId)
    }
    activeSessionDbId = null
    CardioTrackingService.isTracking = false
    TrackingDiagnostics.setTrackingSession(this, null)
    // Runs after the write, so listeners receive the final saved id.
    CardioTrackingState.finishSession(savedId)
    releaseNotification()
    stopSelf()
}
