package com.obdero.fitnessapp.service

import kotlinx.coroutines.sync.withLock

internal suspend fun CardioTrackingService.finishTracking(dbId: Long?, start: Long, result: String) {
    // A null dbId skips logging and deletion, but the tracking state below is still reset.
    dbId?.let { logSessionResult(it, start, result) }
    // Deletes under dbMutex so it cannot interleave with other locked writes.
    dbMutex.withLock { dbId?.let { cardioRepository.deleteActiveSession(it) } }
    activeSessionDbId = null
    CardioTrackingService.isTracking = false
    TrackingDiagnostics.setTrackingSession(this, null)
    CardioTrackingState.finishSession(null)
    releaseNotification()
    stopSelf()
}
