package com.obdero.fitnessapp.notifications

import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/**
 * Display formatters for the ongoing notification.
 *
 * Numbers and units are built through [Units], activity names through [ActivityNames].
 */
object OngoingText {

    // DAILY MODE

    /** Today's steps as a styled run, e.g. "3,412 steps". Singular "step" at exactly 1. */
    fun stepsLabel(line: DailyLine): String = buildString {
        append(Units.count(line.steps))
        append(' ')
        append(if (line.steps == 1) "step" else "steps")
    }

    /** Goal completion, 0..100, as a whole percent. No goal set reads as 0%. */
    fun percent(line: DailyLine): Int =
        if (line.stepGoal <= 0) 0
        else ((line.steps * 100L) / line.stepGoal).toInt().coerceIn(0, 100)

    /** True once today's goal is met. */
    fun goalReached(line: DailyLine): Boolean =
        line.stepGoal > 0 && line.steps >= line.stepGoal

    /** The percent as a label, e.g. "41%" — "<1%" while non-zero rounding would hide progress. */
    fun percentLabel(line: DailyLine): String = when {
        // Integer percent truncates, so 30 of 8,000 (0.375%) shows "<1%" rather than "0%" once any
        // steps exist.
        line.steps > 0 && percent(line) == 0 -> "<1%"
        else -> "${percent(line)}%"
    }

    /** The goal as a label suffix, e.g. "of 8,000". */
    fun goalLabel(line: DailyLine): String = "of ${Units.count(line.stepGoal)}"

    /** A one-liner for the expanded ("big text") view, picked by progress bracket. */
    fun encouragement(line: DailyLine): String {
        if (goalReached(line)) return "Goal reached. Everything now is a bonus."
        // Uses Double so bracket edges are not truncated: 799 of 8,000 is 9.99%, which stays under
        // 10. No goal counts as 0.
        val pct = if (line.stepGoal <= 0) 0.0 else line.steps * 100.0 / line.stepGoal
        return when {
            // Reached goals return above, so the last bracket covers only 90 up to 100.
            pct < 10 -> "You're off to a good start! Keep moving."
            pct < 50 -> "Nice pace. Keep it going."
            pct < 90 -> "Over halfway there."
            else -> "Almost there, one more walk."
        }
    }

    /** The collapsed line's headline, e.g. "3,412 steps · 41% of 8,000".
     *  Once the goal is met it reads "Goal reached" instead. */
    fun dailyCollapsed(line: DailyLine): String = when {
        // A met goal takes precedence over the percent, which would show 100% anyway.
        goalReached(line) -> "${stepsLabel(line)} · Goal reached"
        else -> "${stepsLabel(line)} · ${percentLabel(line)} ${goalLabel(line)}"
    }

    /** Streak as a styled run — "1 day" / "12 days"; "—" at zero. */
    fun streakValue(line: DailyLine): String =
        if (line.streakDays <= 0) "—"
        else if (line.streakDays == 1) "1 day" else "${Units.count(line.streakDays)} days"

    /** Distance in the viewer's units via [Units]. */
    fun distanceValue(line: DailyLine): String = Units.distance(line.distanceMeters, line.units)

    /** Calories as a styled run, e.g. "412 kcal". */
    fun caloriesValue(line: DailyLine): String = "${Units.calories(line.calories)} kcal"

    /** Daily goals completed today, e.g. "3/4" — "—" with no goals. */
    fun goalsValue(line: DailyLine): String =
        if (line.goalsTotal > 0) "${line.goalsDone}/${line.goalsTotal}" else "—"

    /** The notification title. */
    fun dailyTitle(line: DailyLine): String = stepsLabel(line)

    /** The collapsed line: completion + distance + calories in one styled run.
     *  e.g. "41% of 8,000 · 2.79 km · 412 kcal" or, met, "Goal reached · 5.44 km · 880 kcal". */
    fun dailyText(line: DailyLine): String {
        // Same precedence as dailyCollapsed: a met goal replaces the percent and goal.
        val completion = if (goalReached(line)) "Goal reached"
        else "${percentLabel(line)} ${goalLabel(line)}"
        return "$completion · ${distanceValue(line)} · ${caloriesValue(line)}"
    }

    /** The expanded view: encouragement, then the figures.
     *  e.g. "Over halfway there.\n2.79 km · 412 kcal\n3/4 goals · 🔥 12 days" */
    fun dailyBigText(line: DailyLine): String {
        val figures = "${distanceValue(line)} · ${caloriesValue(line)}"
        // The goals part appears only with goalsTotal > 0, and the streak part only with
        // streakDays > 0.
        val extras = listOfNotNull(
            "${goalsValue(line)} goals".takeIf { line.goalsTotal > 0 },
            "🔥 ${streakValue(line)}".takeIf { line.streakDays > 0 },
        ).joinToString(" · ")
        // An empty extras string becomes null, so no trailing blank line is added.
        return listOfNotNull(encouragement(line), figures, extras.ifEmpty { null }).joinToString("\n")
    }

    // LIVE MODE

    /** Activity name via [ActivityNames]. */
    fun sessionName(line: SessionLine): String = ActivityNames.title(line.type, line.activityKind)

    /** Live state suffix for the title: "Tracking" / "Paused". */
    fun sessionStatus(line: SessionLine): String = if (line.paused) "Paused" else "Tracking"

    /** Live distance in the viewer's units, e.g. "2.79 km". */
    fun sessionDistance(line: SessionLine): String = Units.distance(line.distanceMeters, line.units)

    /** The pace tile label — "Pace /km" / "Pace /mi". */
    fun sessionPaceLabel(line: SessionLine): String = when (line.units) {
        // Every system other than METRIC is labelled per mile.
        UnitSystem.METRIC -> "Pace /km"
        else -> "Pace /mi"
    }

    /** Live pace via [Units]; "--" while no movement exists yet. */
    fun sessionPace(line: SessionLine): String =
        Units.paceTick(line.paceSecPerMeter, line.units)?.takeIf { !it.startsWith("--") } ?: "--"

    /** Live steps via [Units], e.g. "1,204". */
    fun sessionSteps(line: SessionLine): String = Units.count(line.steps)

    /** Live calories via [Units], e.g. "412 kcal". */
    fun sessionCalories(line: SessionLine): String = "${Units.calories(line.calories)} kcal"

    /** The live session's headline: name + state. */
    fun sessionTitle(line: SessionLine): String = "${sessionName(line)} · ${sessionStatus(line)}"

    /** The session summary: elapsed clock (while paused) · distance · pace · steps. */
    fun sessionText(line: SessionLine): String {
        val paceUnit = if (line.units == UnitSystem.METRIC) "/km" else "/mi"
        // A null pace and a "--" placeholder are both dropped, so the text never shows "--/km".
        val pace = Units.paceTick(line.paceSecPerMeter, line.units)
            ?.takeIf { !it.startsWith("--") }?.let { "$it$paceUnit" }
        // The clock shows only while paused. Whole seconds truncate: 65,900 ms gives 65 s.
        val elapsed = if (line.paused) Units.durationClock((line.activeMillis / 1000).toInt()) else null
        return listOfNotNull(elapsed, sessionDistance(line), pace, "${sessionSteps(line)} steps")
            .joinToString(" · ")
    }
}
