/*
 * Builds and posts the app's one-off notifications for badges, streaks, levels, friends and
 * sign-out through one private post method. That method checks the permission, attaches an
 * open-app intent carrying the deep-link extras, and then runs an optional builder block where
 * each caller adds its own styling. Each kind has a fixed id or an id offset by achievement, and
 * the same id is also the PendingIntent request code, so a repost replaces both the notification
 * and its tap intent. Only achievementUnlocked runs on the given scope, because it draws art
 * first; all the other methods post synchronously on the caller's thread.
 */
package com.obdero.fitnessapp.notifications

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.data.Achievement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Posts the app's one-off notifications on the [FitNotificationChannels] channels. A tap opens
 * the app with the deep-link extras MainActivity reads ([EXTRA_DESTINATION], and
 * [EXTRA_ACHIEVEMENT_ID] for a badge). Nothing is posted without the notification permission.
 *
 * Each kind has its own notification id, so a newer post of one kind replaces the older one;
 * achievements and nudges are keyed by achievement, so different badges stack.
 */
class FitNotifier(private val context: Context, private val scope: CoroutineScope) {

    /** A badge unlocked while the app is closed; its card art is drawn off the caller's thread. */
    fun achievementUnlocked(achievement: Achievement) {
        // The call returns at once, and the post happens only after buildAchievementArt finishes,
        // on the scope's dispatcher.
        scope.launch {
            val art = OngoingArt.buildAchievementArt(context, achievement)
            // Achievement id 7 posts as notification 10007; toInt keeps only the low 32 bits of
            // the Long id.
            post(
                FitNotificationChannels.ACHIEVEMENTS, ID_ACHIEVEMENT + achievement.id.toInt(),
                "Achievement unlocked: ${achievement.title}", achievement.description,
                "celebration", achievement.id,
            ) {
                // The extra block runs after post's BigTextStyle, so this BigPictureStyle replaces
                // it. Passing null to bigLargeIcon hides the large icon in the expanded view, so
                // the badge shows only when the notification is collapsed.
                setLargeIcon(OngoingArt.achievementBadge(context, achievement))
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(art).bigLargeIcon(null as Bitmap?))
            }
        }
    }

    /** A quiet "almost there" on a badge. */
    fun progressNudge(achievementId: Long, message: String) = post(
        FitNotificationChannels.PROGRESS_NUDGES, ID_NUDGE + achievementId.toInt(),
        "Almost there", message, "achievements", achievementId,
    )

    /** Today's streak day is secured. */
    fun streakSecured(streakDays: Int) = post(
        FitNotificationChannels.STREAKS_GOALS, ID_STREAK,
        "Streak secured: ${days(streakDays)}", "Today counts. See you tomorrow.",
        "daily_goals",
    )

    /** The evening warning: today is not done and [streakDays] are at stake. */
    fun streakAtRisk(streakDays: Int, message: String) = post(
        FitNotificationChannels.STREAKS_GOALS, ID_STREAK,
        "Your ${days(streakDays)} streak is at risk", message, "daily_goals",
    )

    /** A new level reached while the app is closed, with the avatar as its icon when drawn. */
    fun levelUp(level: Int, text: String, icon: Bitmap?) = post(
        FitNotificationChannels.ACHIEVEMENTS, ID_LEVEL, "Level $level reached", text,
        "level_up",
    ) { if (icon != null) setLargeIcon(icon) }

    /** A friends result (a week or month closed among friends). */
    fun friendResult(title: String, text: String) = post(
        FitNotificationChannels.FRIENDS, ID_FRIEND_RESULT, title, text, "friends",
    )

    /** The user won a period among their friends. */
    fun friendWin(text: String) = post(
        FitNotificationChannels.FRIENDS, ID_FRIEND_RESULT, "You won", text, "friends",
    )

    /** New friend requests and friendships, one body line each. */
    fun friendsUpdate(lines: List<String>) {
        // An empty list posts nothing, which also keeps lines.first() below from throwing.
        if (lines.isEmpty()) return
        // Three lines give the title "Friends: 3 updates", with the first line as the collapsed
        // text. InboxStyle replaces post's BigTextStyle and lists every line when the notification
        // is expanded.
        post(
            FitNotificationChannels.FRIENDS, ID_FRIENDS,
            if (lines.size == 1) "Friends" else "Friends: ${lines.size} updates", lines.first(),
            "friends",
        ) { setStyle(NotificationCompat.InboxStyle().also { style -> lines.forEach(style::addLine) }) }
    }

    /** This phone was signed out because the account was signed in on another one. */
    fun signedOutElsewhere(message: String) = post(
        FitNotificationChannels.ACCOUNT, ID_ACCOUNT, "Signed out", message, destination = null,
    )

    // The permission is checked first; without it nothing is built or posted.
    @SuppressLint("MissingPermission")
    private fun post(
        channel: String,
        id: Int,
        title: String,
        text: String,
        destination: String?,
        achievementId: Long? = null,
        extra: NotificationCompat.Builder.() -> Unit = {},
    ) {
        // Checked before anything is built, so a missing permission costs no work and nothing is
        // posted.
        if (!NotificationPermission.granted(context)) return
        // Each post gets a fresh launch intent, so one kind's extras never carry into another
        // kind.
        val open = openApp(context)
        // A null destination, as signedOutElsewhere passes, opens the app with no destination
        // extra.
        destination?.let { open.putExtra(EXTRA_DESTINATION, it) }
        achievementId?.let { open.putExtra(EXTRA_ACHIEVEMENT_ID, it) }
        // Streak posts get the flame icon; every other channel uses the steps icon.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(if (channel == FitNotificationChannels.STREAKS_GOALS) R.drawable.ic_stat_flame else R.drawable.ic_stat_steps)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            // The notification id is the request code, so each kind keeps its own extras.
            .setContentIntent(
                PendingIntent.getActivity(
                    context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .apply(extra)
            .build()
        // Notifying with an id that is already showing replaces that notification, which is how
        // streakSecured and streakAtRisk overwrite each other under ID_STREAK.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * Formats a streak length for a title, e.g. 3 becomes "3-day".
     */
    private fun days(n: Int) = if (n == 1) "1-day" else "$n-day"

    companion object {
        /** The deep-link extras MainActivity reads; [EXTRA_DESTINATION] takes its DESTINATION_* values. */
        const val EXTRA_DESTINATION = MainActivity.EXTRA_DESTINATION
        const val EXTRA_ACHIEVEMENT_ID = MainActivity.EXTRA_ACHIEVEMENT_ID
        /**
         * OngoingNotification's End action sets this extra on the intent it builds.
         */
        const val EXTRA_END_SESSION = MainActivity.EXTRA_END_SESSION

        /** Opens the app's launcher activity (MainActivity), brought forward if it is running. */
        fun openApp(context: Context): Intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /**
         * friendResult and friendWin share ID_FRIEND_RESULT, so a win and a result replace each
         * other instead of stacking.
         */
        private const val ID_STREAK = 4001
        private const val ID_LEVEL = 4002
        private const val ID_FRIEND_RESULT = 4003
        private const val ID_FRIENDS = 4004
        private const val ID_ACCOUNT = 4005
        // Offsets for the per-achievement ids.
        private const val ID_ACHIEVEMENT = 10_000
        /**
         * Nudge ids stay apart from achievement ids only while achievement ids are below 10,000.
         */
        private const val ID_NUDGE = 20_000
    }
}
