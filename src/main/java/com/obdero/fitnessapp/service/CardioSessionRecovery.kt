package com.obdero.fitnessapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.data.ActiveOutdoorSession
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.ui.cardio.CardioUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Handles outdoor sessions left unfinished when tracking stopped unexpectedly.
 *
 * A leftover ACTIVE/PAUSED row is marked PAUSED with pauseReason="RECOVERED"
 * and a notification offers to continue or end it. The row is only deleted or
 * finalized when the user ends it. A mutex serializes detection and ending.
 */
object CardioSessionRecovery {
    private const val CHANNEL_ID = "cardio_session_recovery_channel"
    const val NOTIFICATION_ID = 1002

    const val ACTION_END_INTERRUPTED = "com.obdero.fitnessapp.service.action.END_INTERRUPTED"

    private val mutex = Mutex()

    suspend fun detectInterruptedSession(context: Context, repository: CardioRepository) {
        mutex.withLock {
            // While the service is tracking, the unfinished row belongs to the live session and
            // must not be paused.
            if (CardioTrackingService.isTracking) return
            val active = repository.getUnfinishedSession() ?: return
            // An already-recovered row is left untouched so its pause start
            // is not re-stamped.
            if (active.pauseReason == "RECOVERED") return

            // ACTIVE rows are paused at the last heartbeat; PAUSED rows keep
            // their pause start when known.
            val updated = active.copy(
                state = "PAUSED",
                pauseReason = "RECOVERED",
                lastPauseStartMillis = if (active.state == "PAUSED") {
                    // A PAUSED row without a recorded pause start falls back to the last
                    // heartbeat, so the pause start is never left null.
                    active.lastPauseStartMillis ?: active.lastHeartbeatMillis
                } else {
                    active.lastHeartbeatMillis
                }
            )
            // The row is updated before the notification is posted, so it stays marked even when
            // notifications are blocked.
            repository.updateActiveSession(updated)
            showSessionPausedNotification(context)
        }
    }

    /**
     * Ends an interrupted outdoor session after tracking itself has stopped:
     * a too short and empty row is deleted, otherwise it is finalized into a
     * saved session.
     *
     * Returns savedSessionId, or null when nothing was saved (still tracking,
     * no interrupted row, or the row was too short and empty).
     */
    suspend fun endInterruptedSession(
        context: Context,
        repository: CardioRepository
    ): Long? {
        // Holding the same mutex as detection keeps a row from being re-marked while it is being
        // deleted or finalized.
        mutex.withLock {
            if (CardioTrackingService.isTracking) return null
            val active = repository.getUnfinishedSession() ?: return null
            val storedDurationSec = storedDurationSec(active)

            if (SessionRules.isTooShortAndEmpty(
                    storedDurationSec,
                    active.sessionSteps,
                    active.distanceMeters
                )
            ) {
                repository.deleteActiveSession(active.id)
                // The recovery notification goes away together with the row.
                cancelSessionPausedNotification(context)
                return null
            }

            // Truncated to whole seconds; under 1000 ms this is 0.
            val movingTimeSec = (active.movingMillis / 1000L).toInt()
            // Fit the recorded segments to the moving time and distance.
            val segments = SessionSegments.fitTo(
                SessionSegments.decode(active.segments),
                movingTimeSec,
                active.distanceMeters
            )

            val session = CardioSession(
                date = active.startTimeMillis,
                type = "outdoor",
                durationSec = storedDurationSec,
                distanceMeters = active.distanceMeters,
                steps = active.sessionSteps,
                caloriesBurned = active.calories,
                avgPace = CardioUtils.calculatePace(
                    if (movingTimeSec > 0) movingTimeSec else storedDurationSec,
                    active.distanceMeters
                ),
                notes = "",
                splitMarks = active.splitMarks,
                title = SessionSegments.title(segments) ?: "Outdoor session",
                segments = SessionSegments.encode(segments),
                stepGapMeters = active.stepGapMeters,
                movingSec = movingTimeSec
            )
            // The diagnostics link needs the saved id, so finalizing must come first.
            val savedId = repository.finalizeActiveSession(active.id, session)
            // Link the finalized active session to the saved session id in
            // the tracking diagnostics.
            withContext(Dispatchers.IO) {
                TrackingDiagnostics.linkSavedSession(
                    context, active.id, active.startTimeMillis, savedId
                )
            }
            cancelSessionPausedNotification(context)
            return savedId
        }
    }

    /**
     * True when the row was ACTIVE, or PAUSED with the pause starting exactly
     * at the last heartbeat.
     */
    fun wasTrackingWhenStopped(session: ActiveOutdoorSession): Boolean {
        // For a row that was ACTIVE, detectInterruptedSession sets the pause start to the last
        // heartbeat, so this equality also covers rows paused by recovery.
        return session.state == "ACTIVE" ||
            (session.state == "PAUSED" &&
                session.lastPauseStartMillis == session.lastHeartbeatMillis)
    }

    /**
     * Stored duration of an interrupted session in seconds: wall-clock from
     * start to the last pause start (or last heartbeat), excluding recorded
     * pauses.
     */
    fun storedDurationSec(session: ActiveOutdoorSession): Int {
        // Worked example: start 0, last pause start 3,600,000, paused 600,000 gives 3,000,000 ms,
        // so 3000 s. A negative span clamps to 0, and leftover milliseconds are truncated, so
        // 59,999 ms counts as 59 s.
        val endMillis = session.lastPauseStartMillis ?: session.lastHeartbeatMillis
        val totalElapsedMs = endMillis - session.startTimeMillis
        val notPausedMs = totalElapsedMs - session.totalPausedMillis
        // Dividing by 1000 keeps the Long-to-Int conversion within range for realistic session
        // lengths.
        return (notPausedMs.coerceAtLeast(0L) / 1000L).toInt()
    }

    /** Dismisses the dedicated interrupted-session notification, if posted. */
    fun cancelSessionPausedNotification(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Tells the user that the outdoor session is recording again after the
     * phone closed the app in the background.
     */
    fun showTrackingResumedNotification(context: Context) {
        val manager = recoveryChannel(context) ?: return
        val content =
            "Your phone closed TheODU in the background. The session is recording again; the time in between was filled in from your steps."
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Tracking resumed after your phone closed TheODU")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(openOutdoor(context))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // This shares NOTIFICATION_ID with the paused notification, so it replaces that one, and
        // cancelSessionPausedNotification also removes it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun recoveryChannel(context: Context): NotificationManager? {
        // From Android 13 on, posting needs POST_NOTIFICATIONS; without it, callers get null and
        // skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Interrupted Cardio Sessions",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Lets you know when an outdoor session stopped tracking unexpectedly."
        }
        // Recreating an existing channel ID does not duplicate it, so calling this before every
        // post is harmless.
        manager.createNotificationChannel(channel)
        return manager
    }

    private fun openOutdoor(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity on top of its task
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_to_outdoor_cardio", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for this request
        // code. This is an activity intent, so it does not clash with the broadcast intent using
        // the same code.
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showSessionPausedNotification(context: Context) {
        val manager = recoveryChannel(context) ?: return

        val openPendingIntent = openOutdoor(context)
        // Tapping "End Session" reaches SessionRecoveryReceiver with ACTION_END_INTERRUPTED.
        val endPendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            Intent(context, SessionRecoveryReceiver::class.java)
                .setAction(ACTION_END_INTERRUPTED),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val content =
            "Your phone closed TheODU in the background. Tap to continue your outdoor session, or end it with what was recorded."
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_pause)
            .setContentTitle("Session paused, tap to continue")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(openPendingIntent)
            .addAction(0, "End Session", endPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }
}
