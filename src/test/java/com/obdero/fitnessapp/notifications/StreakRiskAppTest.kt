/*
 * This full-app test signs in at 19:30 and seeds a streak whose yesterday met the step goal. It
 * then waits for sign-in to schedule StreakRiskWorker as unique work and checks that the first run
 * falls at 20:30. Running the worker at 19:59 and at 20:30 shows the warning appears only from
 * 20:00, and not on rest days.
 */
package com.obdero.fitnessapp.notifications

import android.Manifest
import androidx.work.WorkManager
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.localTimeIs
import com.obdero.fitnessapp.posted
import com.obdero.fitnessapp.runWorker
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.streak.StreakEngine
import com.obdero.fitnessapp.until
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class StreakRiskAppTest {
    @Test fun theEveningCheckIsDueAt2030AndWarnsOnlyFrom20() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // At 19:30 the delay to the 20:30 run is about an hour.
        localTimeIs(19, 30)
        // Signing in schedules the background work; yesterday met the step goal, today not yet.
        val session = signedInWithProfile("Ada Lovelace <ada.streak@example.com>")
        runBlocking {
            val yesterday = LocalDate.now().minusDays(1)
            // Evaluated up to two days ago, so the recompute judges yesterday.
            session.db.dailyStreakDao().upsert(DailyStreak(base = 2, saversLeft = 1, lastEvaluatedDay = yesterday.minusDays(1).toEpochDay()))
            session.db.dailyStepsDao().upsert(DailyStepsEntity(yesterday, 12_000, baseline = 0, lastRaw = 12_000, carriedSteps = 0, lastReadingAt = 0))
            session.dailyGoalChecker.recomputeStreak()
        }
        // The app hears of the sign-in on the main thread, as from Firebase.
        val work = WorkManager.getInstance(app)
        // Scheduling follows sign-in asynchronously, so the test polls until the unique work
        // exists.
        until("the streak check scheduled") { work.getWorkInfosForUniqueWork(StreakRiskWorker.WORK_NAME).get().isNotEmpty() }
        val check = work.getWorkInfosForUniqueWork(StreakRiskWorker.WORK_NAME).get().single()
        val firstRun = LocalTime.now().plus(Duration.ofMillis(check.initialDelayMillis))
        // The first run is now plus the initial delay; a minute's slack allows for the clock
        // moving during the test.
        assertTrue(Duration.between(firstRun, LocalTime.of(20, 30)).abs() < Duration.ofMinutes(1))

        localTimeIs(19, 59)
        runWorker(StreakRiskWorker::class.java)
        // At 19:59 it is still before 20:00, so no warning.
        assertTrue(posted(FitNotificationChannels.STREAKS_GOALS).isEmpty())

        localTimeIs(20, 30)
        runWorker(StreakRiskWorker::class.java)
        // Sundays are rest days: nothing is at risk then.
        val expected = if (StreakEngine.isRestDay(LocalDate.now())) 0 else 1
        // One warning is expected at 20:30 on a normal day, and none on a rest day.
        assertEquals(expected, posted(FitNotificationChannels.STREAKS_GOALS).size)
    }
}
