/*
 * Checks StreakEngine's pure streak rules on a Monday and a Sunday of one week. judge returns a
 * day's status and the state after it. catchUp judges each day from lastEvaluated up to a date.
 * Helpers recount progress toward a saver, decide whether a day counts and give the streak shown.
 * Savers carry a streak over a missed weekday, a Sunday without a workout is a rest day, and runs
 * of completed days earn savers.
 */
package com.obdero.fitnessapp.streak

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class StreakEngineTest {
    private val monday = LocalDate.of(2024, 6, 3)
    private val sunday = LocalDate.of(2024, 6, 9)

    @Test fun dayVerdicts() {
        val live = StreakState(base = 4, best = 6, saversLeft = 1, daysTowardNextSaver = 2)
        // A completed day adds one to base and one to progress toward the next saver.
        val done = StreakEngine.judge(live, monday, completed = true)
        assertEquals(DayStatus.COMPLETED, done.status)
        assertEquals(5, done.after.base)
        assertEquals(3, done.after.daysTowardNextSaver)

        // Missing Sunday is rest: only lastEvaluated changes.
        val rest = StreakEngine.judge(live, sunday, completed = false)
        assertEquals(DayStatus.REST, rest.status)
        assertEquals(live.copy(lastEvaluated = sunday), rest.after)

        // A missed weekday with a saver left spends the saver and keeps base.
        val saved = StreakEngine.judge(live, monday, completed = false)
        assertEquals(DayStatus.SAVED, saved.status)
        assertEquals(4, saved.after.base)
        assertEquals(0, saved.after.saversLeft)
        assertEquals(monday, saved.after.lastSavedDay)

        // The next missed day has no saver left, so base drops to 0 while best stays.
        val missed = StreakEngine.judge(saved.after, monday.plusDays(1), completed = false)
        assertEquals(DayStatus.MISSED, missed.status)
        assertEquals(0, missed.after.base)
        assertEquals(6, missed.after.best)
    }

    @Test fun fiveCompletedDaysEarnASaverUpToThree() {
        var state = StreakState(saversLeft = 2, lastEvaluated = monday.minusDays(1))
        // Starting after Sunday, catching up to Saturday judges Monday to Friday, five days. The
        // target day itself is not judged.
        val (after, verdicts) = StreakEngine.catchUp(state, monday.plusDays(5)) { true }
        assertEquals(5, verdicts.size)
        // Five completed days earn one saver, so 2 becomes 3. It is dated to the fifth day, and
        // its notice is still unseen.
        assertEquals(3, after.saversLeft)
        assertEquals(monday.plusDays(4), after.lastSaverEarned)
        assertFalse(after.saverEarnedNoticeSeen)
        state = StreakEngine.judge(after, monday.plusDays(5), true).after
        // At three savers, a further completed day adds no progress toward another.
        assertEquals(3, state.saversLeft)
        assertEquals(0, state.daysTowardNextSaver)
        assertEquals(2, StreakEngine.recountTowardNextSaver(
            listOf(DayStatus.COMPLETED, DayStatus.COMPLETED, DayStatus.SAVED, DayStatus.COMPLETED, DayStatus.COMPLETED), 2))
    }

    @Test fun sundayCountsWithATenMinuteWorkout() {
        // On Sunday a 600-second workout, ten minutes, makes the day count, while 599 seconds does
        // not.
        assertTrue(StreakEngine.dayCounts(sunday, false, listOf(300, 600)))
        assertFalse(StreakEngine.dayCounts(sunday, false, listOf(599)))
        // On a weekday a workout alone does not make an uncompleted day count.
        assertFalse(StreakEngine.dayCounts(monday, false, listOf(3600)))
        // When today is done, the streak shown is base plus one.
        assertEquals(5, StreakEngine.shown(StreakState(base = 4), todayDone = true))
    }
}
