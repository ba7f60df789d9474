/*
 * FitNotifier runs with an Unconfined scope, so its work starts in the calling thread before the
 * assertions run. Robolectric shadows grant or deny the notification permission and expose what
 * was posted, including the intent a notification opens.
 */
package com.obdero.fitnessapp.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What FitNotifier posts: the channel, and the deep-link extras MainActivity reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FitNotifierTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifier = FitNotifier(app, CoroutineScope(Dispatchers.Unconfined))

    @Test fun streakAtRiskOpensTheDailyGoalsOnTheStreakChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Channels are created before posting, so the notification has its channel to go on.
        FitNotificationChannels.createAll(app)
        notifier.streakAtRisk(12, "2,000 steps to go")

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(FitNotificationChannels.STREAKS_GOALS, posted.channelId)
        // savedIntent is the intent the notification's PendingIntent launches when tapped.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("com.obdero.fitnessapp.MainActivity", open.component!!.className)
        assertEquals("daily_goals", open.getStringExtra("com.obdero.fitnessapp.extra.DESTINATION"))
    }

    @Test fun nothingIsPostedWithoutThePermission() {
        // Without the permission nothing may be posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifier.friendsUpdate(listOf("Ada wants to be friends"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
