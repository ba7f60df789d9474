/*
 * These tests run on environments built by accountSession, each holding a per-account repository,
 * database and dailyGoalChecker under its own name. Saving a workout is expected to record today's
 * workout completion, and deleting it takes the completion back. Nothing is recorded while the
 * account is not restored. recomputeStreak is expected to judge past days once and count today
 * live. tearDown deletes each named database so every test starts empty.
 */
package com.obdero.fitnessapp.goal

import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.streak.DayStatus
import com.obdero.fitnessapp.streak.DayVerdict
import com.obdero.fitnessapp.streak.StreakEngine
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The automatic goal check and the streak recompute on a per-account database. */
@RunWith(RobolectricTestRunner::class)
class DailyGoalCheckerTest {
    /**
     * One set is reused by every test that creates a workout.
     */
    private val set = ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)

    @After fun tearDown() {
        // These names must match those passed to accountSession in the tests.
        listOf("goals", "gated", "streak").forEach { AppDatabase.deleteForUser(ApplicationProvider.getApplicationContext(), it) }
    }

    @Test fun savedWorkoutRecordsTodaysCompletionAndDeletingItTakesItBack() = runBlocking {
        val e = accountSession("goals")
        // Completions are keyed by the millis at which today starts.
        val today = GoalDateUtils.startOfDay()
        e.repository.createSession(System.currentTimeMillis(), null, listOf(set))
        val done = e.db.dailyGoalDao().observeCompletionsForDate(today).first().single()
        assertEquals(GoalIds.WORKOUT, done.goalId)
        assertTrue(done.completedAt >= today)
        assertEquals(listOf("workout"), e.db.dailyGoalDao().getFixedCompletedTypesForDate(today))

        e.repository.deleteSession(e.db.workoutDao().getAllSessions().single())
        assertTrue(e.db.dailyGoalDao().observeCompletionsForDate(today).first().isEmpty())
    }

    @Test fun nothingIsRecordedBeforeTheAccountIsReady() = runBlocking {
        // With restored = false the account is not ready, so saving must record nothing.
        val e = accountSession("gated", restored = false)
        e.repository.createSession(System.currentTimeMillis(), null, listOf(set))
        assertTrue(e.db.dailyGoalDao().observeCompletionsForDate(GoalDateUtils.startOfDay()).first().isEmpty())
        assertEquals(null, e.db.dailyStreakDao().get())
    }

    /** Past days are judged once (a met step goal completes a day, a missed one spends a saver), today counts live. */
    @Test fun recomputeJudgesPastDaysAndCountsToday() = runBlocking {
        val e = accountSession("streak")
        val today = LocalDate.now()
        // Base 2, one saver, last evaluated three days ago, so the two days before today are still
        // to be judged.
        e.db.dailyStreakDao().upsert(DailyStreak(base = 2, saversLeft = 1, lastEvaluatedDay = today.minusDays(3).toEpochDay()))
        // Two days ago met the step goal; yesterday has no steps at all.
        e.steps(today.minusDays(2), 6_000)
        e.steps(today, 5_000)
        val judged = mutableListOf<DayVerdict>()
        var counted = 0
        e.dailyGoalChecker.onDaysJudged = { judged += it }
        e.dailyGoalChecker.onTodayCounted = { counted = it }

        e.dailyGoalChecker.recomputeStreak()
        val missed = today.minusDays(1)
        // The missed day is a rest day, or else it spends the saver.
        val missedStatus = if (StreakEngine.isRestDay(missed)) DayStatus.REST else DayStatus.SAVED
        assertEquals(listOf(DayStatus.COMPLETED, missedStatus), judged.map { it.status })
        assertEquals(listOf(DayStatus.COMPLETED, missedStatus), e.db.streakDayDao().streakDays().sortedBy { it.date }.map { it.dayStatus })
        val row = e.db.dailyStreakDao().get()!!
        // Base 2, plus the completed day, plus today gives 4. The missed day keeps the streak
        // without adding to it.
        assertEquals(4, row.currentStreak)
        assertEquals(4, counted)
        // The saver is gone only if it was spent.
        assertEquals(if (missedStatus == DayStatus.SAVED) 0 else 1, row.saversLeft)
        assertTrue(qualifiedToday(row) && activeStreakDays(row) == 4)

        judged.clear()
        e.dailyGoalChecker.recomputeStreak()
        // The past days were judged on the first run, so a second run judges nothing.
        assertTrue(judged.isEmpty())
    }
}
