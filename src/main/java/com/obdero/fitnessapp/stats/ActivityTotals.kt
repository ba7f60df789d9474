package com.obdero.fitnessapp.stats

import com.obdero.fitnessapp.calories.CalorieCalculator
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.steps.StepDates
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Folds step counter readings, cardio sessions, workouts and running steps into per-day totals,
 * so steps, distance, active time and calories can be summed over any date range: a single day,
 * a half-open range, or all time.
 *
 * The per-day bookkeeping lives in [Day], a private mutable accumulator filled in while folding;
 * callers only read totals through the functions below.
 */
class ActivityTotals(
    counterSteps: Map<LocalDate, Int>,
    cardio: List<CardioSession>,
    workouts: List<WorkoutSession>,
    val strideMeters: Double,
    val weightKg: Double = UserProfileDefaults.DEFAULT_WEIGHT_KG,
    /** Running steps per day, see [RunningSteps]. */
    runningSteps: Map<LocalDate, RunningSteps> = emptyMap(),
) {
    private val days: Map<LocalDate, Day>

    /** Every day that carries any recorded activity, oldest first. */
    val activeDays: List<LocalDate>

    init {
        val byDay = mutableMapOf<LocalDate, Day>()

        // The reading is assigned, not added; cardio, workouts and running filed later under the
        // same date reuse this Day.
        for ((date, steps) in counterSteps) byDay.getOrPut(date) { Day() }.counter = steps
        // Sessions are filed under their local day. Manual and tracked steps are kept apart so
        // they combine with the counter differently (see [Day.steps]).
        for (session in cardio) {
            val day = byDay.getOrPut(StepDates.of(session.date)) { Day() }
            if (session.manualEntry) {
                day.manualSteps += session.steps
                day.manualKcal += session.caloriesBurned
            } else {
                day.trackedSteps += session.steps
                day.trackedKcal += session.caloriesBurned
            }
            // Meters, seconds and the count include manual and tracked sessions alike; only steps
            // and calories are split.
            day.sessionMeters += session.distanceMeters
            day.sessionSeconds += session.activeSec
            day.cardioCount++
        }
        for (session in workouts) {
            val day = byDay.getOrPut(StepDates.of(session.date)) { Day() }
            day.workoutCount++
            day.strengthKcal += CalorieCalculator.strengthKcal(session.durationSec, weightKg)
        }
        // This replaces the RunningSteps(0, 0) default, so a day without an entry contributes no
        // running steps to either calorie estimate.
        for ((date, running) in runningSteps) byDay.getOrPut(date) { Day() }.running = running

        days = byDay
        // A day kept only by running steps or a zero counter reading is left out. Manual steps
        // alone count, since they raise steps.
        activeDays = byDay
            .filterValues { it.steps > 0 || it.cardioCount > 0 || it.workoutCount > 0 }
            .keys.sorted()
    }

    /** Steps on that day, see [Day.steps]. */
    fun stepsOn(day: LocalDate): Int = days[day]?.steps ?: 0

    /** Session meters plus walking distance for that day. */
    fun distanceOn(day: LocalDate): Double =
        distanceMeters(day, day.plusDays(1))

    /** Session seconds plus timed walking steps for that day. */
    fun activeSecondsOn(day: LocalDate): Int =
        activeSeconds(day, day.plusDays(1))

    /** Calories for that day, 0 when the day has no records. */
    fun caloriesOn(day: LocalDate): Double = days[day]?.calories() ?: 0.0

    /** Steps summed over [[from], [until]) — open-ended on whichever side is null. */
    fun steps(from: LocalDate? = null, until: LocalDate? = null): Int =
        inRange(from, until).sumOf { it.steps }

    /**
     * Counter steps beyond tracked session steps, e.g. 8000 counter and 3000 tracked give 5000.
     * Manual steps are not included.
     */
    fun walkingSteps(from: LocalDate? = null, until: LocalDate? = null): Int =
        inRange(from, until).sumOf { it.walkingSteps }

    /**
     * Distance summed per day: each day's session meters plus its walking steps (counter steps
     * not covered by tracked sessions) at the stride length.
     */
    fun distanceMeters(from: LocalDate? = null, until: LocalDate? = null): Double =
        inRange(from, until).sumOf { it.sessionMeters + it.walkingSteps * strideMeters }

    /**
     * Active time summed per day: session seconds plus the day's walking steps timed at
     * [STEPS_PER_MINUTE].
     */
    fun activeSeconds(from: LocalDate? = null, until: LocalDate? = null): Int =
        inRange(from, until).sumOf { it.sessionSeconds + walkingSeconds(it.walkingSteps) }

    /** Calories summed per day, see [Day.calories]. */
    fun calories(from: LocalDate? = null, until: LocalDate? = null): Double =
        inRange(from, until).sumOf { it.calories() }

    /** Timed workouts plus cardio sessions. */
    fun sessionCount(from: LocalDate? = null, until: LocalDate? = null): Int =
        inRange(from, until).sumOf { it.cardioCount + it.workoutCount }

    /**
     * The greater of a counter-only estimate and a tracked-sessions-plus-walking estimate, with
     * manual and strength calories added on top.
     */
    private fun Day.calories(): Double {
        // Both estimates are made because the counter may already hold the tracked steps; taking
        // the greater one means those steps are never charged twice.
        val counterOnly = CalorieCalculator.daySteps(counter, running.all, strideMeters, weightKg)
        val withSessions = trackedKcal +
            CalorieCalculator.daySteps(walkingSteps, running.outsideSessions, strideMeters, weightKg)
        // Manual and strength calories sit outside the max, just as manual steps are added on top
        // in Day.steps.
        return maxOf(counterOnly, withSessions) + manualKcal + strengthKcal
    }

    /**
     * Half-open: until is excluded, so (day, day + 1) covers exactly one day. Dates with no Day
     * add nothing to any sum.
     */
    private fun inRange(from: LocalDate?, until: LocalDate?): List<Day> =
        days.filterKeys { (from == null || it >= from) && (until == null || it < until) }.values.toList()

    /** One day's accumulated totals, filled in while folding. */
    private class Day(
        var counter: Int = 0,
        var trackedSteps: Int = 0,
        var manualSteps: Int = 0,
        var sessionMeters: Double = 0.0,
        var sessionSeconds: Int = 0,
        var trackedKcal: Double = 0.0,
        var manualKcal: Double = 0.0,
        var strengthKcal: Double = 0.0,
        var running: RunningSteps = RunningSteps(0, 0),
        var cardioCount: Int = 0,
        var workoutCount: Int = 0,
    ) {
        /**
         * The greater of the counter and the tracked session steps, since the counter may already
         * hold the tracked steps; manual steps are added on top.
         */
        val steps: Int get() = maxOf(counter, trackedSteps) + manualSteps

        /** Counter steps not covered by tracked sessions, never below zero. */
        val walkingSteps: Int
            get() = (counter - trackedSteps).coerceAtLeast(0)
    }

    /** A day's running steps: [all] of them, and those [outsideSessions]. */
    data class RunningSteps(val all: Int, val outsideSessions: Int)

    companion object {
        /** Walking cadence used to turn walking steps into active seconds. */
        const val STEPS_PER_MINUTE = 100

        /**
         * With no days, every total is zero, so the stride length never affects a result.
         */
        val EMPTY = ActivityTotals(emptyMap(), emptyList(), emptyList(), strideMeters = 0.75)

        /**
         * Rounded to the nearest second, e.g. 250 steps * 60 / 100 = 150 s, and 1 step gives 0.6,
         * which rounds to 1 s.
         */
        fun walkingSeconds(steps: Int): Int = (steps * 60.0 / STEPS_PER_MINUTE).roundToInt()
    }
}
