/*
 * Turns raw repeats and their logs into a period summary for the stats screen: a goal percentage,
 * a streak, a consistency percentage and one due/done slot per day. buildStatsSummary first drops
 * smart-graded and one-off repeats, then derives every figure from that regular set, the rolling
 * day range from rollingRange and the given today date. Consistency, streak and day slots narrow
 * further to Core and Surprise grades, while the goal uses all regular repeats. A preview renders
 * StatsScreen inside FitnessappTheme.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import java.time.LocalDate

/** Selectable stats periods, each with the length of its rolling window in days. */
enum class StatsPeriod(val label: String, val spanDays: Int) {
    /**
     * spanDays is handed to rollingRange as the window length, so Month is a fixed 30 days rather
     * than a calendar month.
     */
    Week("Week", 7), Month("Month", 30), Year("Year", 365),
}

// --- Pure summary types ------

/** One day in a period: how many repeats were due and how many were completed. */
data class DaySlot(val dayLabel: String, val due: Int, val done: Int)

/** Fully-derived stats for the chosen period. All goal/consistency values are 0..100. */
data class StatsSummary(
    val goalThisWeek: Int,
    val bestStreakDays: Int,
    val consistencyPercent: Int,
    val days: List<DaySlot>,
)

/**
 * Pure aggregation: build the smart-aware summary for a period from raw repeats + logs.
 *  - smart repeats excluded via [gradeOnRepeat]
 *  - one-off repeats excluded from the regular goal/consistency stats
 *  - goal% via [repeatCompletionPercent]
 *  - bestStreak via [currentStreak] over the logs of the regular repeats
 */
fun buildStatsSummary(
    period: StatsPeriod,
    repeats: List<Repeat>,
    logs: List<RepeatLog>,
    today: LocalDate,
): StatsSummary {
    val range = rollingRange(today, period.spanDays)
    /**
     * The "one-off" check lowercases the repeat text first, so that value is dropped in any
     * capitalisation.
     */
    val regularRepeats = repeats.filter {
        val g = gradeOnRepeat(it)
        g != DomainConfig.GRADING_SMART && it.repeat.lowercase() != "one-off"
    }

    /**
     * The goal covers every regular repeat, including any grade other than Core and Surprise,
     * which the later figures leave out.
     */
    val goal = repeatCompletionPercent(regularRepeats, logs, range)

    val consistencyRate = run {
        val regular = regularRepeats.groupBy { gradeOnRepeat(it) }
        val cs = regular[DomainConfig.GRADING_CORE] ?: emptyList()
        val sp = regular[DomainConfig.GRADING_SURPRISE] ?: emptyList()
        val totalDue = cs.size + sp.size
        if (totalDue == 0) 0 else {
            // A repeat counts only if, on every day of the range where occurrenceFor marks it
            // required, a done log exists for it with a matching date string; days whose
            // occurrence is null count as met. Integer division floors the rate, so 2 consistent
            // repeats out of 3 give 200 / 3 = 66.
            val reps = (cs + sp).count { rep ->
                range.all { day ->
                    if (!occurrenceFor(rep, day, emptySet(), today)?.required.orFalse()) true
                    else logs.any { it.repeatId == rep.id && it.done && it.date == day.toString() }
                }
            }
            (reps * 100) / totalDue
        }
    }

    val streak = run {
        val regular = regularRepeats.groupBy { gradeOnRepeat(it) }
        val cs = regular[DomainConfig.GRADING_CORE] ?: emptyList()
        val sp = regular[DomainConfig.GRADING_SURPRISE] ?: emptyList()
        // Only logs whose repeatId belongs to a Core or Surprise repeat reach currentStreak, so
        // logs of smart, one-off or other repeats cannot lengthen the streak.
        val regularLogs = logs.filter { l -> (cs + sp).any { it.id == l.repeatId } }
        currentStreak(regularLogs, today)
    }

    // per-day slots: due/done per day across Core + Surprise
    val regular = regularRepeats.groupBy { gradeOnRepeat(it) }
    val core = regular[DomainConfig.GRADING_CORE] ?: emptyList()
    val surprise = regular[DomainConfig.GRADING_SURPRISE] ?: emptyList()
    /**
     * The "EEE" pattern gives the short weekday name in the default locale, such as Mon, used as
     * each slot's label.
     */
    val dayLabelFormat = java.time.format.DateTimeFormatter.ofPattern("EEE")
    val days = range.map { day ->
        var due = 0
        var done = 0
        for (rep in (core + surprise)) {
            val occ = occurrenceFor(rep, day, emptySet(), today)
            // A day adds to due only when the occurrence is required; a null occurrence is skipped
            // like a non-required one.
            if (!occ?.required.orFalse()) continue
            due += 1
            // The check uses any, so several done logs for one repeat on one day still add one.
            // With two required repeats and one of them logged, the slot becomes DaySlot(label, 2,
            // 1).
            if (logs.any { it.repeatId == rep.id && it.done && it.date == day.toString() }) done += 1
        }
        DaySlot(day.format(dayLabelFormat), due, done)
    }

    return StatsSummary(
        goalThisWeek = goal,
        bestStreakDays = streak,
        consistencyPercent = consistencyRate,
        days = days,
    )
}

/** Null → false. */
private inline fun Boolean?.orFalse(): Boolean = this ?: false

/**
 * Preview that shows StatsScreen with its default arguments inside the app theme.
 */
@Preview(showBackground = true) @Composable private fun StatsScreenPreview() { FitnessappTheme { StatsScreen() } }
