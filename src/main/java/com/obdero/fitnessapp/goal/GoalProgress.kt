/*
 * Computes a day's goal metrics and turns them into progress values and display strings for daily
 * goals. computeMetricsForDay counts workouts and indoor and outdoor cardio within the day's
 * window from in-memory session lists, and reads steps, distance, calories and active seconds from
 * ActivityTotals. progressFor then maps a goal's type to one of those metrics, and the label
 * functions format targets and progress through Units. Unknown types yield 0.0 progress and an
 * empty progress label.
 */
package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.units.Units

object GoalProgress {

    data class TodayMetrics(
        val workoutCount: Int,
        val indoorCount: Int,
        val outdoorCount: Int,
        val steps: Int,
        val distanceMeters: Double,
        val calories: Double,
        val activeSeconds: Int = 0,
        val waterMl: Int = 0,
    )

    /**
     * Counts the day's workouts and indoor/outdoor cardio sessions and reads the
     * day's steps, distance, calories and active time from [totals].
     */
    fun computeMetricsForDay(
        workoutSessions: List<WorkoutSession>,
        cardioSessions: List<CardioSession>,
        dayStart: Long,
        totals: ActivityTotals,
        waterMl: Int = 0,
    ): TodayMetrics {
        /**
         * The window runs from dayStart up to but not including the next day's start. addDays adds
         * a calendar day, so a 23- or 25-hour daylight-saving day still ends at the next midnight,
         * provided dayStart is itself a midnight.
         */
        val dayEnd = GoalDateUtils.addDays(dayStart, 1)
        val dayStartLocal = StepDates.of(dayStart)
        val dayCardio = cardioSessions.filter { it.date >= dayStart && it.date < dayEnd }
        return TodayMetrics(
            workoutCount = workoutSessions.count { it.date >= dayStart && it.date < dayEnd },
            indoorCount = dayCardio.count { it.type == "indoor" },
            outdoorCount = dayCardio.count { it.type == "outdoor" },
            steps = totals.stepsOn(dayStartLocal),
            distanceMeters = totals.distanceOn(dayStartLocal),
            calories = totals.caloriesOn(dayStartLocal),
            activeSeconds = totals.activeSecondsOn(dayStartLocal),
            waterMl = waterMl,
        )
    }

    /**
     * Returns the raw amount in the metric's own unit, such as distance in meters, not a fraction
     * of the target.
     */
    fun progressFor(goal: DailyGoal, metrics: TodayMetrics): Double = when (goal.type) {
        "workout" -> metrics.workoutCount.toDouble()
        "indoorCardio" -> metrics.indoorCount.toDouble()
        "outdoorCardio" -> metrics.outdoorCount.toDouble()
        "steps" -> metrics.steps.toDouble()
        "distance" -> metrics.distanceMeters
        "calories" -> metrics.calories
        "water" -> metrics.waterMl.toDouble()
        else -> 0.0
    }

    fun targetLabel(goal: DailyGoal, target: Double): String {
        // The count and the plural check both use target.toLong(), which truncates toward zero, so
        // a target of 1.9 shows as 1 and takes the singular form.
        val n = Units.count(target.toLong())
        return when (goal.type) {
            "workout" -> "$n workout${if (target.toLong() != 1L) "s" else ""}"
            "indoorCardio",
            "outdoorCardio",
            -> "$n session${if (target.toLong() != 1L) "s" else ""}"
            "steps" -> "${Units.steps(target.toInt())} steps"
            "distance" -> "${Units.decimal(target / 1000.0, 2)} km"
            "calories" -> "${Units.calories(target)} kcal"
            "water" -> "$n ml"
            else -> n
        }
    }

    /**
     * Distance goals and unknown types defer to GoalTitles.display; every other type builds its
     * title from the goal's current targetValue.
     */
    fun shortTitle(goal: DailyGoal): String = when (goal.type) {
        "workout" -> "Log a strength workout"
        "indoorCardio" -> "Complete an indoor session"
        "outdoorCardio" -> "Complete an outdoor session"
        "steps" -> "Walk ${Units.steps(goal.targetValue.toInt())} steps"
        "distance" -> GoalTitles.display(goal)
        "calories" -> "Burn ${Units.calories(goal.targetValue)} calories"
        "water" -> "Drink ${Units.count(goal.targetValue.toInt().toLong())} ml"
        else -> GoalTitles.display(goal)
    }

    fun progressLabel(goal: DailyGoal, progress: Double): String {
        val target = goal.targetValue
        // Workout and session counts are capped at the target, so progress 3.0 against a target of
        // 1.0 shows "1 / 1 workout". Steps, distance, calories and water can show progress beyond
        // the target.
        return when (goal.type) {
            "workout" ->
                "${progress.toInt().coerceAtMost(target.toInt())} / ${target.toInt()} workout${if (target.toInt() != 1) "s" else ""}"
            "indoorCardio",
            "outdoorCardio",
            -> "${progress.toInt().coerceAtMost(target.toInt())} / ${target.toInt()} session${if (target.toInt() != 1) "s" else ""}"
            "steps" ->
                "${Units.steps(progress.toInt())} / ${Units.steps(target.toInt())} steps"
            "distance" ->
                "${Units.decimal(progress / 1000.0, 2)} / ${Units.decimal(target / 1000.0, 2)} km"
            "calories" ->
                "${Units.calories(progress)} / ${Units.calories(target)} kcal"
            "water" ->
                "${Units.count(progress.toInt().toLong())} / ${Units.count(target.toInt().toLong())} ml"
            else -> ""
        }
    }
}
