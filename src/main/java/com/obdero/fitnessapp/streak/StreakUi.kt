package com.obdero.fitnessapp.streak

import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * The UI view of the streak row, plus today's live step/goal state, plus every phrase the screen
 * shows. All derived display strings live here.
 */
data class StreakUi(
    val streak: Int = 0,
    val todayDone: Boolean = false,
    val best: Int = 0,
    /** Streak savers held: 0..3, the reserve before a broken streak resets. */
    val saversLeft: Int = StreakEngine.MAX_SAVERS,
    /** Qualifying days counted toward the next saver. Shown as dots only while not full. */
    val towardNextSaver: Int = 0,
    val week: List<Pair<LocalDate, StreakCell>> = emptyList(),
    val saverNotice: String? = null,
    /** One-time "saver earned" banner text, or null. Seen independently from [saverNotice]. */
    val saverEarnedNotice: String? = null,
    val todaySteps: Int = 0,
    val stepGoal: Int = 0,
) {
    /**
     * 3 is the cap; at or above it, progress toward a saver is hidden.
     */
    val saversFull: Boolean get() = saversLeft >= StreakEngine.MAX_SAVERS

    /** Milestone days the banner celebrates. */
    val isMilestone: Boolean get() = streak in MILESTONES

    /** Screen-reader summary of the streak, today's state and the savers left. */
    val contentDescription: String
        get() = "$streak-day streak, " +
            (if (todayDone) "today done" else "today not done yet") + ", " +
            "$saversLeft saver${if (saversLeft != 1) "s" else ""} left"

    /** "N streak savers left". */
    val saversLine: String
        get() = when (saversLeft) {
            0 -> "No streak savers left"
            1 -> "1 streak saver left"
            else -> "$saversLeft streak savers left"
        }

    /** Qualifying days needed for the next saver; 0 when full. */
    val daysToNextSaver: Int
        get() = if (saversFull) 0 else StreakEngine.SAVER_REFILL_DAYS - towardNextSaver

    /** Dots progress toward the next saver; null means render "Savers full" instead. */
    val progressDots: Int?
        get() = if (saversFull) null else towardNextSaver

    /** The next-saver hint under the dots. */
    val nextSaverLine: String
        get() = when {
            saversFull -> "Savers full"
            // Reached only when not full and the count hits 5, which can happen when today's live
            // goal completes the fifth day.
            daysToNextSaver == 0 -> "Saver earned today: it's added at midnight"
            else -> "Hit your step goal $daysToNextSaver more day" +
                "${if (daysToNextSaver == 1) "" else "s"} to earn a saver"
        }

    /** The today-guidance line when today is a rest day; null otherwise. */
    val restDayLine: String?
        get() = if (week.lastOrNull()?.second == StreakCell.TODAY_REST) REST_DAY_TODAY else null

    /** The screen-reader line for the dots, so TalkBack never has to read raw dot colors. */
    val saversDescription: String
        get() {
            val left = "$saversLeft streak saver${if (saversLeft != 1) "s" else ""} left."
            return when {
                saversFull -> "$left Savers full."
                daysToNextSaver == 0 -> "$left One more is earned today and added at midnight."
                else -> "$left $daysToNextSaver more goal day${if (daysToNextSaver == 1) "" else "s"} to earn one."
            }
        }

    companion object {
        /** Neutral rest-day copy, calm rather than nagging. */
        const val REST_DAY_TODAY =
            "Sunday is a rest day. Do any workout to add to your streak."
        /** One-time banner when a saver is earned. */
        const val SAVER_EARNED =
            "You earned a streak saver"

        /**
         * Only these exact day counts count as milestones.
         */
        val MILESTONES = setOf(7, 30, 100, 365)

        fun of(
            row: DailyStreak?,
            days: List<StreakDayEntity>,
            today: LocalDate,
            todaySteps: Int,
            stepGoal: Int,
            now: Long = System.currentTimeMillis(),
        ): StreakUi {
            // A goal of 0 never counts as done, so a missing goal cannot mark today done from any
            // step count.
            val todayDone = qualifiedToday(row, now) ||
                (stepGoal > 0 && todaySteps >= stepGoal)
            val streak = activeStreakDays(row, now)
            val byDate = days.associateBy { it.date }

            // Oldest day first, so today is always the last entry; restDayLine depends on that
            // order.
            val week = (6 downTo 0).map { daysAgo ->
                val date = today.minusDays(daysAgo.toLong())
                // Today's cell comes from live state, never from the stored day rows.
                val cell = if (daysAgo == 0) {
                    when {
                        todayDone -> StreakCell.TODAY_DONE
                        StreakEngine.isRestDay(date) -> StreakCell.TODAY_REST
                        else -> StreakCell.TODAY_PENDING
                    }
                } else {
                    // A day with no stored row shows as NONE. Any new DayStatus value needs a
                    // branch here.
                    when (byDate[date]?.dayStatus) {
                        null -> StreakCell.NONE
                        DayStatus.COMPLETED -> StreakCell.COMPLETED
                        DayStatus.SAVED -> StreakCell.SAVED
                        DayStatus.MISSED -> StreakCell.MISSED
                        DayStatus.REST -> StreakCell.REST
                    }
                }
                date to cell
            }

            // With no row yet, savers start full at 3 and no progress counts.
            val saversLeft = row?.saversLeft ?: StreakEngine.MAX_SAVERS
            val saversFull = saversLeft >= StreakEngine.MAX_SAVERS
            // Today's goal counts live the moment it's hit, not only after midnight.
            val storedTowardSaver = if (saversFull || row == null) 0 else row.daysTowardNextSaver
            // Adds today's live goal to the stored count, capped at 5 below. For example, 3 stored
            // days plus a goal hit today gives 4 dots, and daysToNextSaver is 1.
            val todayCount = (if (todayDone) 1 else 0) + storedTowardSaver

            // Repair message: shown once after a saver kept the streak alive.
            val saverNotice = row?.let { r ->
                if (!r.saverNoticeSeen && r.lastSavedDay != null) {
                    // lastSavedDay holds an epoch day; it is checked non-null just above.
                    val savedDate = LocalDate.ofEpochDay(r.lastSavedDay!!)
                    val whenText = when {
                        // Older saves show the weekday name in the device locale.
                        savedDate == today.minusDays(1) -> "yesterday"
                        else -> "on ${savedDate.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())}"
                    }
                    "A saver kept your ${r.lastSavedStreak}-day streak alive $whenText. $saversLeft left."
                } else null
            }
            // Earned message: announced once after a saver is granted.
            val saverEarnedNotice = row?.let { r ->
                if (!r.saverEarnedNoticeSeen && r.lastSaverEarnedDay != null) SAVER_EARNED else null
            }

            // Best is never below the current streak, even before the stored record catches up.
            // Arguments are positional and must follow the constructor order.
            return StreakUi(
                streak, todayDone, maxOf(row?.longestStreak ?: 0, streak),
                saversLeft, if (saversFull) 0 else todayCount.coerceAtMost(StreakEngine.SAVER_REFILL_DAYS),
                week, saverNotice, saverEarnedNotice, todaySteps, stepGoal,
            )
        }
    }
}
