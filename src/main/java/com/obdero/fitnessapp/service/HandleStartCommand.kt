package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.track.SegmentKind

internal fun CardioTrackingService.handleStartCommand(
    action: String?,
    kind: String?,
    startId: Int,
    segmentKind: String?,
) {
    // A null or unrecognised action, as on a sticky restart, goes to handleStickyRestart.
    when (action) {
        "com.obdero.fitnessapp.service.action.START" -> startTracking(kind ?: "running")
        "com.obdero.fitnessapp.service.action.RESUME" -> if (engine.state == OutdoorSessionState.IDLE) {
            resumeInterruptedSession()
        } else {
            resumeTracking()
        }

        "com.obdero.fitnessapp.service.action.PAUSE" -> pauseTracking(PauseReason.MANUAL)
        "com.obdero.fitnessapp.service.action.STOP" -> stopTracking(startId, true)
        "com.obdero.fitnessapp.service.action.DISCARD" -> stopTracking(startId, false)
        "com.obdero.fitnessapp.service.action.SET_KIND" -> setManualKind(segmentKind?.let { SegmentKind.of(it) })
        else -> handleStickyRestart(startId)
    }
}
