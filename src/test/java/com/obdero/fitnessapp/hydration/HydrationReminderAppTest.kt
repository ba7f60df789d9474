/*
 * HydrationReminderWorker runs under AppRunner for a signed-in profile while the local clock is
 * set by hand. A reminder should be posted on the hydration channel only inside the daytime
 * window.
 */
package com.obdero.fitnessapp.hydration

import android.Manifest
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.localTimeIs
import com.obdero.fitnessapp.posted
import com.obdero.fitnessapp.runWorker
import com.obdero.fitnessapp.signedInWithProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class HydrationReminderAppTest {
    @Test fun remindsOnlyBetweenEightAndTenWhileTheGoalIsUnmet() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 7:59 is one minute before the window opens.
        localTimeIs(7, 59)
        signedInWithProfile("Ada Lovelace <ada.water@example.com>")
        runWorker(HydrationReminderWorker::class.java)
        assertEquals(0, posted("hydration_reminders").size)

        // At 22:00 the window has closed, so again nothing is posted.
        localTimeIs(22, 0)
        runWorker(HydrationReminderWorker::class.java)
        assertEquals(0, posted("hydration_reminders").size)

        localTimeIs(8, 0)
        runWorker(HydrationReminderWorker::class.java)
        // At 8:00 exactly one reminder is posted, with this title.
        assertEquals("Time to hydrate", posted("hydration_reminders").single().extras.getString("android.title"))
    }
}
