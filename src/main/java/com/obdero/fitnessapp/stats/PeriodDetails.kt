/*
 * Builds a PeriodDetail for one local day or one calendar month from activity totals, workout/rep
 * pairs, cardio sessions and a water amount. Both builders derive a half-open range [start, end)
 * with StatsDateUtils and hand it to sessionsIn, which filters, merges and orders the sessions.
 * Day figures come from GoalProgress.computeMetricsForDay, while month figures are read from the
 * totals between StepDates bounds and water is passed through unchanged. Nothing is kept between
 * calls.
 */
package com.obdero.fitnessapp.stats

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.steps.StepDates

/**
 * Computed breakdown and contributing sessions for one period (a day or a month).
 * Pure: derived only from the data passed in.
 */
object PeriodDetails {

    /** Single-day details, using [GoalProgress]'s per-day metrics. */
    fun day(
        dayStart: Long,
        totals: ActivityTotals,
        workouts: List<Pair<WorkoutSession, Int>>,
        cardio: List<CardioSession>,
        waterMl: Int,
    ): PeriodDetail {
        // Adding one calendar day gives the next local midnight, so a 23- or 25-hour DST day still
        // ends at the right instant.
        val dayEnd = StatsDateUtils.addDays(dayStart, 1)
        // Rep counts are dropped only for the metrics call; sessionsIn still gets the pairs for
        // its rep filter and setCount.
        val workoutSessions = workouts.map { it.first }
        val metrics = GoalProgress.computeMetricsForDay(
            workoutSessions,
            cardio,
            dayStart,
            totals,
            waterMl,
        )
        return PeriodDetail(
            start = dayStart,
            end = dayEnd,
            isMonth = false,
            steps = metrics.steps,
            distanceMeters = metrics.distanceMeters,
            calories = metrics.calories,
            activeSec = metrics.activeSeconds,
            waterMl = metrics.waterMl,
            sessions = sessionsIn(dayStart, dayEnd, workouts, cardio),
        )
    }

    /** Month details: totals over [monthStart, next month's start) and the month's sessions. */
    fun month(
        monthStart: Long,
        totals: ActivityTotals,
        workouts: List<Pair<WorkoutSession, Int>>,
        cardio: List<CardioSession>,
        waterMl: Int,
    ): PeriodDetail {
        // The exclusive end is the next month's first day, e.g. a January 1st start yields
        // February 1st.
        val rangeEnd = StatsDateUtils.addMonths(monthStart, 1)
        val from = StepDates.of(monthStart)
        val to = StepDates.of(rangeEnd)

        return PeriodDetail(
            start = monthStart,
            end = rangeEnd,
            isMonth = true,
            steps = totals.steps(from, to),
            distanceMeters = totals.distanceMeters(from, to),
            calories = totals.calories(from, to),
            activeSec = totals.activeSeconds(from, to),
            waterMl = waterMl,
            sessions = sessionsIn(monthStart, rangeEnd, workouts, cardio),
        )
    }

    /** Workouts logged with at least one rep and cardio sessions within [start, end), merged and sorted oldest-first. */
    private fun sessionsIn(
        start: Long,
        end: Long,
        workoutsWithReps: List<Pair<WorkoutSession, Int>>,
        cardioSessions: List<CardioSession>,
    ): List<DetailSession> {
        // A workout in range with zero reps is skipped; kept ones get the literal type "workout"
        // and their reps as setCount.
        val workouts = workoutsWithReps
            .filter { (session, reps) -> session.date >= start && session.date < end && reps > 0 }
            .map { (session, reps) ->
                DetailSession(
                    type = "workout",
                    id = session.id,
                    date = session.date,
                    setCount = reps,
                )
            }
        // Cardio has no rep or duration filter, only the same date range, and keeps its own type.
        val cardio = cardioSessions
            .filter { it.date >= start && it.date < end }
            .map { session ->
                DetailSession(
                    type = session.type,
                    id = session.id,
                    date = session.date,
                    activityKind = session.activityKind,
                    durationSec = session.activeSec,
                    distanceMeters = session.distanceMeters,
                    name = session.name,
                    segments = session.segments,
                )
            }
        // sortedBy is stable, so on equal dates workouts stay ahead of cardio because they are
        // concatenated first.
        return (workouts + cardio).sortedBy { it.date }
    }
}
