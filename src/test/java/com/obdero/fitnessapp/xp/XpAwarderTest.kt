/*
 * Runs the XP awarder against a per-user database made by accountSession. One test checks the
 * one-time backfill of past activity. The other checks that syncToday credits today's goals,
 * session and badge once, that a streak day counts once, and that deleting the workout takes back
 * only the XP it earned. Both databases are deleted after each test, so every run starts with no
 * XP.
 */
package com.obdero.fitnessapp.xp

import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.steps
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

/** Today's XP by the rules, streak-day XP, and the one-time backfill. */
@RunWith(RobolectricTestRunner::class)
class XpAwarderTest {
    private val today = LocalDate.now()

    @After fun tearDown() {
        listOf("backfill", "today").forEach { AppDatabase.deleteForUser(ApplicationProvider.getApplicationContext(), it) }
    }

    private fun cardio(day: LocalDate, e: UserSession, minutes: Int) =
        CardioSession(date = noon(day), type = "indoor", durationSec = minutes * 60, distanceMeters = 0.0, steps = 0, avgPace = 0.0)

    @Test fun backfillCreditsPastActivityOnce() = runBlocking {
        val e = accountSession("backfill")
        val yesterday = today.minusDays(1)
        e.steps(yesterday, 6_000)
        e.db.cardioDao().insertCardioSession(cardio(yesterday, e, 25))
        // syncToday looks only at today, so yesterday's steps and cardio earn nothing here.
        e.xpAwarder.syncToday()
        assertEquals(0, e.db.xpDao().total()) // nothing before the backfill

        e.xpAwarder.backfillOnce()
        // Step goal 50, a 25-minute session 20, a one-day streak 10.
        assertEquals(80, e.db.xpDao().total())
        val progress = e.db.xpDao().progress()!!
        assertTrue(progress.backfillDone)
        assertEquals(80, progress.backfillXp)
        assertFalse(progress.backfillIntroSeen)
        assertEquals(today.toEpochDay(), progress.backfillFromDay)

        // History added after the first backfill is not credited: a second backfillOnce adds
        // nothing, and the total stays at 80.
        e.db.cardioDao().insertCardioSession(cardio(yesterday.minusDays(1), e, 40))
        e.xpAwarder.backfillOnce()
        assertEquals(80, e.db.xpDao().total())
    }

    @Test fun todaysXpFollowsTheRulesAndIsTakenBack() = runBlocking {
        val e = accountSession("today")
        e.xpAwarder.backfillOnce() // no history: nothing credited, no intro owed
        assertTrue(e.db.xpDao().progress()!!.backfillIntroSeen)

        e.steps(today, 5_000)
        // 1,500 s is the 25-minute session that earns 20.
        e.repository.createSession(System.currentTimeMillis(), null,
            listOf(ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)), durationSec = 1_500)
        e.xpAwarder.syncToday()
        // The second sync adds nothing, because each rule pays at most once for the day.
        e.xpAwarder.syncToday()
        // Step goal 50, the workout and calories goals 20 each, a 25-minute session 20, the first-workout
        // badge, and today counted as a first streak day 10 (the goal checker hands it to the awarder).
        assertEquals(50 + 2 * 20 + 20 + AchievementRarity.xp(1) + 10, e.db.xpDao().total())

        // A streak day is credited once: yesterday's, as the 9th day of a streak.
        e.xpAwarder.onStreakDay(today.minusDays(1), 9)
        e.xpAwarder.onStreakDay(today.minusDays(1), 9)
        // Two calls for the same day give 70, not 140.
        assertEquals(70, e.db.xpDao().sumOn("STREAK_DAY", today.minusDays(1)))

        e.repository.deleteSession(e.db.workoutDao().getAllSessions().single())
        e.xpAwarder.syncToday()
        // Both goals the workout met and its session XP are taken back; the badge and the streak days stay.
        assertEquals(50 + AchievementRarity.xp(1) + 10 + 70, e.db.xpDao().total())

        // Met again the same day, the goals are credited again.
        e.repository.createSession(System.currentTimeMillis(), null,
            listOf(ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)), durationSec = 1_500)
        e.xpAwarder.syncToday()
        assertEquals(2 * 20, e.db.xpDao().sumOn("OTHER_GOAL", today))
    }
}
