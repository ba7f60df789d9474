/*
 * Tests achievement unlocking against real per-account databases. A first session unlocks only the
 * first-workout badge, a heavier repeat adds the weight badge, and a three-day streak unlocks
 * badge 12. A badge granted directly is refused before the account's first restore, unlocked only
 * once, and marked as seen when granted silently. Each test uses its own account id, and the
 * databases are deleted afterwards.
 */
package com.obdero.fitnessapp.achievement

import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.data.Achievement
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.ExerciseSet
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Achievements unlock when their condition is met after a session or a streak change, and only then. */
@RunWith(RobolectricTestRunner::class)
class AchievementEvaluatorTest {
    @After fun tearDown() {
        // Deletes both accounts' databases after every test, so the next run starts with empty
        // tables.
        listOf("badges", "closed").forEach { AppDatabase.deleteForUser(ApplicationProvider.getApplicationContext(), it) }
    }

    /** The unlocks waiting on the in-app event bus (which outlives a test). */
    private suspend fun drainEvents(): List<Achievement> =
        mutableListOf<Achievement>().also { seen -> withTimeoutOrNull(200) { AchievementEvents.unlocked.collect { seen += it } } }

    /**
     * Builds one set of five reps; only the weight differs between calls, and that is what the
     * weight badge looks at.
     */
    private fun squat(weight: Double) = ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = weight, reps = 5, setNumber = 1)

    @Test fun sessionsAndStreaksUnlockWhatTheyEarn() = runBlocking {
        val e = accountSession("badges")
        // Drops unlocks left on the shared bus by earlier tests, so the single event read below
        // belongs to this session.
        drainEvents()
        e.repository.createSession(1_000L, null, listOf(squat(60.0)))
        assertEquals(setOf(1L), e.achievementRepository.getUnlockedIds()) // not 2 (10 workouts) nor 4 (no earlier weight)
        // single fails if this session announced no unlock or more than one.
        val shown = drainEvents().single()
        assertEquals(1L to "First Workout Logged", shown.id to shown.title)
        assertTrue(shown.dateUnlocked != null)

        // At 65 kg the set is heavier than the earlier 60 kg one, so badge 4 joins.
        e.repository.createSession(2_000L, null, listOf(squat(65.0)))
        assertEquals(setOf(1L, 4L), e.achievementRepository.getUnlockedIds())

        // A two-day streak is one short of what badge 12 needs.
        e.achievementEvaluator.evaluateStreak(2)
        assertFalse(12L in e.achievementRepository.getUnlockedIds())
        e.achievementEvaluator.evaluateStreak(3)
        assertTrue(12L in e.achievementRepository.getUnlockedIds())
    }

    @Test fun givenBadgesUnlockOnceAndSilentlyAndTheGateHoldsThemBack() = runBlocking {
        val closed = accountSession("closed", restored = false)
        // Before the first restore the evaluator refuses, returns false and unlocks nothing.
        assertFalse(closed.achievementEvaluator.unlockEarned(setOf(15L)))
        // This is a second session for the same account id, now restored, over the same database.
        val e = accountSession("closed")
        assertTrue(e.achievementEvaluator.unlockEarned(setOf(15L), silently = true))
        // Granting the same badge again returns false, because it is already unlocked.
        assertFalse(e.achievementEvaluator.unlockEarned(setOf(15L)))
        val badge = e.achievementRepository.getAll().single { it.id == 15L }
        // A silent unlock stamps seenAt with the unlock time, so no celebration is owed for it.
        assertEquals(badge.dateUnlocked, badge.seenAt)
        assertTrue(e.achievementRepository.owedCelebrations().isEmpty())
    }
}
