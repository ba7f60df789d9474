/*
 * Drives WorkoutReminderScheduler.apply against a WorkManager started by hand, then reads back the
 * unique work stored under WORK_NAME. Turning the reminder on should leave one enqueued request
 * whose initial delay lands on the chosen hour and minute. Turning it off should leave that same
 * request cancelled, still listed rather than removed.
 */
package com.obdero.fitnessapp.reminder

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The daily workout reminder is scheduled for the chosen time and removed when turned off. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkoutReminderSchedulerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The manifest's start-up provider doesn't run under Robolectric.
    @Before fun startWorkManager() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    }

    /**
     * Blocks on the future for the current infos of the unique work name.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkoutReminderScheduler.WORK_NAME).get()

    @Test fun firstReminderComesAtTheNextChosenTimeAndOffCancelsIt() {
        // An hour ahead, so the run is later today or, near midnight, tomorrow.
        val hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24
        WorkoutReminderScheduler.apply(app, enabled = true, hour = hour, minute = 30)

        val info = work().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // Now plus the initial delay must fall on the chosen time. For example, at 14:10 with hour
        // 15 the run comes at 15:30, 80 minutes later.
        val first = Calendar.getInstance().apply { timeInMillis += info.initialDelayMillis }
        assertEquals(hour to 30, first.get(Calendar.HOUR_OF_DAY) to first.get(Calendar.MINUTE))

        // Hour and minute don't matter when turning off. The request stays listed as CANCELLED, so
        // single() still finds it.
        WorkoutReminderScheduler.apply(app, enabled = false, hour = 0, minute = 0)
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }
}
