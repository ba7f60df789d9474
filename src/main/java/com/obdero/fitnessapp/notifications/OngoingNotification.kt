/*
 * Manages the single ongoing notification id that the step service's daily card and a live
 * session's card share. It builds both kinds of card on two low-importance channels and keeps the
 * last daily card and the current session card. The session card holds the slot while _session is
 * set; when the session ends, the daily card returns or the slot is cancelled. refreshDaily asks
 * for a daily repaint through a conflated channel. accentArgb tracks the last accent used, so art
 * cached in OngoingArt is cleared before a new colour is drawn.
 */
package com.obdero.fitnessapp.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.session.SessionControls
import com.obdero.fitnessapp.ui.theme.fitColors
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one persistent notification slot ([ID]). The step service keeps today's daily card in it;
 * a live session (indoor or outdoor) takes the slot over while it runs ([showSession]) and hands
 * it back when it ends ([endSession]). A card the user swipes away is put back ([restore]).
 */
object OngoingNotification {

    /** The slot's notification id; the step service runs in the foreground with it. */
    const val ID = 3001
    /**
     * createChannels registers these two ids, and the card builders post on them.
     */
    const val CHANNEL_DAILY = "ongoing_daily"
    const val CHANNEL_SESSION = "ongoing_session"

    /**
     * Null means the daily card, or nothing, holds the slot; restore and endSession both read it.
     */
    private val _session = MutableStateFlow<Notification?>(null)

    /** The live session's card while one holds the slot, else null. */
    val session: StateFlow<Notification?> = _session.asStateFlow()

    /** Asks the step service to repaint the daily card now; requests before it runs count once. */
    val refreshDaily = Channel<Unit>(Channel.CONFLATED)

    /**
     * Volatile, so a card stored from one thread is seen by a reader on another thread.
     */
    @Volatile
    private var lastDaily: Notification? = null

    // The accent the cached art was drawn with.
    @Volatile
    private var artAccent: AccentColor? = null

    /**
     * Wall-clock time, used to set the chronometer base on a running session card.
     */
    fun now(): Long = System.currentTimeMillis()

    /** Both channels are quiet: the cards update often and must never ring. */
    fun createChannels(context: Context) {
        // Creating a channel that already exists only updates its name and description, so
        // repeating this call from every service's onCreate changes nothing else.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_DAILY, "Today's activity", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Steps, distance and goals for today, kept up to date." },
                NotificationChannel(CHANNEL_SESSION, "Live session", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "The session you're recording, with its controls." },
            ),
        )
    }

    /** Today's card. [simple] leaves out the ring and the expanded text. */
    fun daily(context: Context, line: DailyLine, accent: AccentColor, simple: Boolean): Notification =
        base(context, CHANNEL_DAILY, accent, openApp(context, ID, outdoor = false))
            .setContentTitle(OngoingText.dailyTitle(line))
            .setContentText(OngoingText.dailyText(line))
            .setShowWhen(false)
            .addAction(0, "+ glass", OngoingActionReceiver.addWater(context))
            .apply {
                // Simple mode drops the ring bitmap and the expanded text, leaving the title, the
                // text and the water action.
                if (!simple) {
                    setLargeIcon(OngoingArt.progressRing(context, OngoingText.percent(line)))
                    setStyle(NotificationCompat.BigTextStyle().bigText(OngoingText.dailyBigText(line)))
                }
            }
            .build()

    /**
     * A live session's card: a running clock while active, the figures, and the controls. Indoor
     * sessions pause and resume from here; End opens the app to confirm.
     */
    fun session(context: Context, line: SessionLine, accent: AccentColor, simple: Boolean): Notification {
        // Any type other than "outdoor" counts as indoor and gets the Pause/Resume button.
        val outdoor = line.type == "outdoor"
        // The first accentArgb call after an accent change clears the cached art, so activityBadge
        // below is drawn in the new colour; the second call, inside base, finds the accent
        // unchanged.
        val color = accentArgb(context, accent)
        // Request code ID + 1 keeps this open intent apart from the daily card's (ID) and from
        // End's (ID + 2), so FLAG_UPDATE_CURRENT never overwrites their extras.
        return base(context, CHANNEL_SESSION, accent, openApp(context, ID + 1, outdoor))
            .setContentTitle(OngoingText.sessionTitle(line))
            .setContentText(OngoingText.sessionText(line))
            .apply {
                // A paused card shows no time at all, rather than a chronometer that would keep
                // counting.
                if (line.paused) {
                    setShowWhen(false)
                } else {
                    // The chronometer counts up from its base, so placing the base activeMillis in
                    // the past shows the active time. For example, 90,000 ms shows 1:30 and keeps
                    // ticking without a repost.
                    setUsesChronometer(true).setWhen(now() - line.activeMillis)
                }
                if (!outdoor) {
                    // The button always offers the opposite of the current state.
                    val command = if (line.paused) SessionControls.Command.RESUME else SessionControls.Command.PAUSE
                    addAction(0, if (line.paused) "Resume" else "Pause", OngoingActionReceiver.indoor(context, command))
                }
                // End opens the app with the end-session extra instead of stopping the session
                // from the notification.
                addAction(0, "End", endIntent(context, outdoor))
                if (!simple) setLargeIcon(OngoingArt.activityBadge(context, line.paused, color))
            }
            .build()
    }

    /** A live session takes (or updates) the slot. */
    fun showSession(context: Context, notification: Notification) {
        // Stored before posting, so restore can put this card back after a swipe.
        _session.value = notification
        notify(context, notification)
    }

    /**
     * The live session let go of the slot: today's card comes back while the step service runs,
     * else the slot is cleared.
     */
    fun endSession(context: Context, stepServiceRunning: Boolean) {
        // Cleared first, so a later restore no longer picks the finished session's card.
        _session.value = null
        if (stepServiceRunning) {
            // The cached daily card goes back up at once, and the refresh then asks for a fresh
            // one. trySend on a conflated channel never suspends; a pending request simply absorbs
            // this one.
            lastDaily?.let { notify(context, it) }
            refreshDaily.trySend(Unit)
        } else {
            // Nothing takes the slot back, so the cached card is dropped and the slot is emptied.
            lastDaily = null
            NotificationManagerCompat.from(context).cancel(ID)
        }
    }

    /** The daily card now showing, so a swipe or a session's end can put it back. */
    fun setLastDaily(notification: Notification) {
        lastDaily = notification
    }

    /** Puts back whatever holds the slot after the user swiped it away. */
    fun restore(context: Context) {
        (_session.value ?: lastDaily)?.let { notify(context, it) }
    }

    /**
     * Shared setup for both cards. Ongoing keeps the card from being cleared like a normal one.
     * Silent and alert-once stop frequent updates from making any sound. The delete intent reports
     * a dismissal so the card can be restored.
     */
    private fun base(context: Context, channel: String, accent: AccentColor, open: PendingIntent) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_steps)
            .setColor(accentArgb(context, accent))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(open)
            .setDeleteIntent(OngoingActionReceiver.dismissed(context))

    /**
     * Always reads the dark palette, whatever the app's theme is.
     */
    private fun accentArgb(context: Context, accent: AccentColor): Int {
        // The cached badges carry the old colour, so they are redrawn after an accent change.
        if (artAccent != accent) {
            OngoingArt.clearAccentArt()
            artAccent = accent
        }
        return context.fitColors(accent, dark = true).palette.accent.toArgb()
    }

    /**
     * The daily card passes outdoor = false; session cards pass whether the session is outdoor.
     */
    private fun openApp(context: Context, requestCode: Int, outdoor: Boolean): PendingIntent =
        activity(context, requestCode, FitNotifier.openApp(context).putExtra("navigate_to_outdoor_cardio", outdoor))

    /**
     * End has its own request code, ID + 2, so its end-session extra survives updates to the two
     * open intents.
     */
    private fun endIntent(context: Context, outdoor: Boolean): PendingIntent =
        activity(
            context, ID + 2,
            FitNotifier.openApp(context)
                .putExtra("navigate_to_outdoor_cardio", outdoor)
                .putExtra(FitNotifier.EXTRA_END_SESSION, true),
        )

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
     * code; FLAG_IMMUTABLE stops the receiving side from filling them in.
     */
    private fun activity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // An ongoing card is part of a foreground service or a running session; without the
    // permission Android drops it silently.
    @SuppressLint("MissingPermission")
    private fun notify(context: Context, notification: Notification) {
        // Every card posts under ID, so daily and session cards replace each other instead of
        // stacking.
        if (NotificationPermission.granted(context)) NotificationManagerCompat.from(context).notify(ID, notification)
    }
}
