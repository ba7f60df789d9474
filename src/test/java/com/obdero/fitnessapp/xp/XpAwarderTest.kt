package com.obdero.fitnessapp.xp

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.Engines
import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.ExerciseSet
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4: today's XP by the rules, streak-day XP, and the one-time backfill. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the engines alone, without the app's start
class XpAwarderTest {
    private val today = LocalDate.now()

    @After fun tearDown() {
        listOf("backfill", "today").forEach { AppDatabase.deleteForUser(ApplicationProvider.getApplicationContext(), it) }
    }

    private fun cardio(day: LocalDate, e: Engines, minutes: Int) =
        CardioSession(date = e.noon(day), type = "indoor", durationSec = minutes * 60, distanceMeters = 0.0, steps = 0, avgPace = 0.0)

    @Test fun backfillCreditsPastActivityOnce() = runBlocking {
        val e = Engines("backfill").apply { prepopulate() }
        val yesterday = today.minusDays(1)
        e.steps(yesterday, 6_000)
        e.db.cardioDao().insertCardioSession(cardio(yesterday, e, 25))
        e.xp.syncToday()
        assertEquals(0, e.db.xpDao().total()) // nothing before the backfill

        e.xp.backfillOnce()
        // Step goal 50, a 25-minute session 20, a one-day streak 10.
        assertEquals(80, e.db.xpDao().total())
        val progress = e.db.xpDao().progress()!!
        assertTrue(progress.backfillDone)
        assertEquals(80, progress.backfillXp)
        assertFalse(progress.backfillIntroSeen)
        assertEquals(today.toEpochDay(), progress.backfillFromDay)

        e.db.cardioDao().insertCardioSession(cardio(yesterday.minusDays(1), e, 40))
        e.xp.backfillOnce()
        assertEquals(80, e.db.xpDao().total())
    }

    @Test fun todaysXpFollowsTheRulesAndIsTakenBack() = runBlocking {
        val e = Engines("today").apply { prepopulate() }
        e.xp.backfillOnce() // no history: nothing credited, no intro owed
        assertTrue(e.db.xpDao().progress()!!.backfillIntroSeen)

        e.steps(today, 5_000)
        e.workouts.createSession(System.currentTimeMillis(), null,
            listOf(ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)), durationSec = 1_500)
        e.xp.syncToday()
        e.xp.syncToday()
        // Step goal 50, the workout and calories goals 20 each, a 25-minute session 20, the first-workout badge.
        assertEquals(50 + 2 * 20 + 20 + AchievementRarity.xp(1), e.db.xpDao().total())

        e.xp.onStreakDay(today, 9)
        e.xp.onStreakDay(today, 9)
        assertEquals(70, e.db.xpDao().sumOn("STREAK_DAY", today))

        e.workouts.deleteSession(e.db.workoutDao().getAllSessions().single())
        e.xp.syncToday()
        // Both goals the workout met and its session XP are taken back; the badge and the streak day stay.
        assertEquals(50 + AchievementRarity.xp(1) + 70, e.db.xpDao().total())
    }
}
