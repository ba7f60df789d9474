package com.obdero.fitnessapp.streak

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * The pure streak math for the streak and streak-saver system.
 * Object + pure functions + [LocalDate] only — no Android types, so this is unit-testable on the plain
 * JVM.
 *
 * The shared earning rule (see [countCompletedDay]): a saver is earned only once [refillDays] completed
 * days have accrued since the last earned saver — saver-covered days never earn one. The same rule is
 * applied by the live path ([judge]) and the reconciliation ([recountTowardNextSaver]).
 * With the default [SAVER_REFILL_DAYS] of 5 it means five completed days earn one saver, up to [MAX_SAVERS].
 */
object StreakEngine {

    /** A workout of at least this duration counts a Sunday (rest day) toward the streak. */
    const val MIN_WORKOUT_SEC = 600

    /** Maximum banked streak savers. */
    const val MAX_SAVERS = 3

    /** Completed days needed to earn one streak saver. */
    const val SAVER_REFILL_DAYS = 5

    /** Sundays are the designated rest day — they never charge a saver when missed. */
    fun isRestDay(date: LocalDate): Boolean = date.dayOfWeek == DayOfWeek.SUNDAY

    /**
     * Whether [date] counts toward the streak: reaching the step goal always counts, and on rest days
     * (Sundays) a workout of at least [MIN_WORKOUT_SEC] also counts.
     */
    fun dayCounts(date: LocalDate, stepGoalReached: Boolean, workoutSeconds: List<Int>): Boolean = when {
        // This is checked first, so reaching the step goal counts on Sundays too, without any
        // workout.
        stepGoalReached -> true
        // With an empty workout list, any() is false, so the day does not count.
        isRestDay(date) -> workoutSeconds.any { it >= MIN_WORKOUT_SEC }
        else -> false
    }

    /**
     * The streak shown to the user: [StreakState.base] plus one when today is already done. The engine
     * never stores that +1 — it is display-only.
     */
    fun shown(state: StreakState, todayDone: Boolean): Int =
        state.base + if (todayDone) 1 else 0

    /** The Best figure with today folded in — a done day can set a new record on display. */
    fun best(state: StreakState, todayDone: Boolean): Int = maxOf(state.best, shown(state, todayDone))

    /**
     * Builds the initial state from a legacy streak: base = [streakThroughYesterday]; best = max of the two;
     * savers full at 3; lastEvaluated is yesterday, so past days are never replayed; lastSavedDay stays null.
     */
    fun migrated(streakThroughYesterday: Int, best: Int, today: LocalDate): StreakState = StreakState(
        base = streakThroughYesterday,
        best = maxOf(best, streakThroughYesterday),
        saversLeft = MAX_SAVERS,
        daysTowardNextSaver = 0,
        lastEvaluated = today.minusDays(1),
        lastSavedDay = null,
        lastSavedStreak = 0,
        saverNoticeSeen = true,
    )

    /**
     * The saver counter after one completed day, shared by the live path ([judge]) and the reconciliation
     * ([recountTowardNextSaver]). When the counter reaches [refillDays] a saver is earned and the counter
     * restarts; at the cap ([saversLeft] >= [MAX_SAVERS]) the bank is full and the counter stays at 0.
     * [refillDays] defaults to [SAVER_REFILL_DAYS].
     */
    fun countCompletedDay(
        saversLeft: Int,
        daysTowardNextSaver: Int,
        refillDays: Int = SAVER_REFILL_DAYS,
    ): SaverCount {
        // At the cap the bank is full: a completed day earns nothing.
        if (saversLeft >= MAX_SAVERS) return SaverCount(MAX_SAVERS, 0)
        val counted = daysTowardNextSaver + 1
        return if (counted >= refillDays) {
            // The guard above ensures saversLeft < MAX_SAVERS, so this never exceeds the cap. For
            // example, with counter 4 and refillDays 5, the fifth day earns and the counter resets
            // to 0.
            SaverCount(minOf(MAX_SAVERS, saversLeft + 1), 0)
        } else {
            SaverCount(saversLeft, counted)
        }
    }

    /**
     * Converts a stored refill counter to the five-day cadence: a counter of five or more earns one saver
     * and keeps the remainder; with a full bank the counter is cleared.
     */
    fun toFiveDayRefill(saversLeft: Int, daysTowardNextSaver: Int): SaverCount = when {
        saversLeft >= MAX_SAVERS -> SaverCount(saversLeft, 0)
        // Earns at most one saver per call and keeps the rest. For example, savers 1 and counter 7
        // give savers 2 and counter 2, while counter 12 gives counter 7. The guard above keeps
        // savers + 1 at or below MAX_SAVERS.
        daysTowardNextSaver >= 5 -> SaverCount(saversLeft + 1, daysTowardNextSaver - 5)
        else -> SaverCount(saversLeft, daysTowardNextSaver)
    }

    /**
     * Recounts the days-toward-next-saver counter by replaying [statuses] (each day's [DayStatus] in
     * calendar order) from a full bank: a [DayStatus.COMPLETED] day advances the counter through
     * [countCompletedDay]; a [DayStatus.SAVED] day spends a saver; a [DayStatus.MISSED] day resets the
     * counter; a [DayStatus.REST] day changes nothing. Returns 0 when [saversLeft] is already at
     * [MAX_SAVERS]. [refillDays] defaults to [SAVER_REFILL_DAYS].
     */
    fun recountTowardNextSaver(
        statuses: List<DayStatus>,
        saversLeft: Int,
        refillDays: Int = SAVER_REFILL_DAYS,
    ): Int {
        // A full bank at replay start: the counter never advances.
        if (saversLeft >= MAX_SAVERS) return 0
        // The replay always starts from a full bank, whatever saversLeft says, so completed days
        // earn nothing until a SAVED day drops the bank below the cap. For example, COMPLETED,
        // COMPLETED, SAVED, COMPLETED, COMPLETED leaves the counter at 2.
        var savers = MAX_SAVERS
        var counter = 0
        for (status in statuses) {
            when (status) {
                DayStatus.COMPLETED -> {
                    // Destructuring follows SaverCount's declared order: saversLeft, then
                    // daysTowardNextSaver.
                    val (nextSavers, nextCounter) = countCompletedDay(savers, counter, refillDays)
                    savers = nextSavers
                    counter = nextCounter
                }
                // A saved day spends one saver, never going below zero.
                DayStatus.SAVED -> savers = maxOf(0, savers - 1)
                // A miss clears progress toward the next saver but leaves banked savers untouched.
                DayStatus.MISSED -> counter = 0
                DayStatus.REST -> Unit
            }
        }
        // Only the counter is returned; the replayed saver count is discarded, and the caller
        // keeps its own saversLeft.
        return counter
    }

    /**
     * The pure per-day judgment. Given [state] as it stands at the *end* of the previous day, decide what
     * [date] becomes and the state after it.
     */
    fun judge(state: StreakState, date: LocalDate, completed: Boolean): DayVerdict = when {
        // A completed day grows the base and best and counts toward the next saver.
        completed -> {
            val newBase = state.base + 1
            val refill = countCompletedDay(state.saversLeft, state.daysTowardNextSaver)
            // An earn is detected only by the bank growing; at the cap countCompletedDay returns
            // MAX_SAVERS, so no earn is stamped.
            val earned = refill.saversLeft > state.saversLeft
            DayVerdict(
                date,
                DayStatus.COMPLETED,
                state.copy(
                    base = newBase,
                    best = maxOf(state.best, newBase),
                    saversLeft = refill.saversLeft,
                    daysTowardNextSaver = refill.daysTowardNextSaver,
                    lastEvaluated = date,
                    // Stamp the earn so its notice can be shown once; a day without an earn leaves both
                    // untouched.
                    lastSaverEarned = if (earned) date else state.lastSaverEarned,
                    saverEarnedNoticeSeen = if (earned) false else state.saverEarnedNoticeSeen,
                ),
            )
        }
        // A rest day (Sunday) that didn't count is neither a hit nor a miss: the streak and the saver
        // counter stay as they are and no saver is charged.
        isRestDay(date) -> DayVerdict(date, DayStatus.REST, state.copy(lastEvaluated = date))
        // A missed non-rest day with a live streak spends a saver and keeps the base.
        state.base >= 1 && state.saversLeft > 0 -> DayVerdict(
            date,
            DayStatus.SAVED,
            state.copy(
                saversLeft = state.saversLeft - 1,
                lastEvaluated = date,
                // Record which day was saved and the streak it protected; its notice is unseen until shown.
                lastSavedDay = date,
                lastSavedStreak = state.base,
                saverNoticeSeen = false,
            ),
        )
        // No saver left (or no streak): the streak and the saver counter reset to 0.
        else -> DayVerdict(
            date,
            DayStatus.MISSED,
            state.copy(base = 0, daysTowardNextSaver = 0, lastEvaluated = date),
        )
    }

    /**
     * Judges every day after [StreakState.lastEvaluated] up to (not including) [today].
     * [completedOn] reports whether a past calendar day counted. Without a [StreakState.lastEvaluated]
     * nothing is replayed: the cursor is set to yesterday and no verdicts are returned.
     */
    fun catchUp(
        state: StreakState,
        today: LocalDate,
        completedOn: (LocalDate) -> Boolean,
    ): Pair<StreakState, List<DayVerdict>> {
        // A null cursor means there is no history, so the replay is skipped rather than judging
        // from an unknown start.
        val last = state.lastEvaluated
            ?: return state.copy(lastEvaluated = today.minusDays(1)) to emptyList()
        var current = state
        val verdicts = mutableListOf<DayVerdict>()
        var day = last.plusDays(1)
        // Today is never judged, because base holds only completed days and shown() adds today's
        // +1. A cursor at yesterday or later replays nothing.
        while (day.isBefore(today)) {
            // Each day is judged against the state left by the previous day, so days must be
            // replayed in calendar order.
            val verdict = judge(current, day, completedOn(day))
            verdicts += verdict
            current = verdict.after
            day = day.plusDays(1)
        }
        return current to verdicts
    }

    /**
     * Component order matters because callers destructure it positionally.
     */
    data class SaverCount(val saversLeft: Int, val daysTowardNextSaver: Int)
}
