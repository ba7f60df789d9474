package com.obdero.fitnessapp.streak

import com.obdero.fitnessapp.data.DailyGoal
import java.time.LocalDate

/** Pure: snapshot what the dashboard was enforcing, apply a past plan onto a live one, and
 *  decide whether a corrected plan applies to today. See [GoalSnapshot]. */
object GoalSnapshots {

    /**
     * Goals with target 0 or below are left out, so applying this snapshot later keeps their live
     * value.
     */
    fun of(date: LocalDate, goals: List<DailyGoal>, waterMl: Int): GoalSnapshot =
        GoalSnapshot(
            date = date,
            targets = goals.filter { it.targetValue > 0 }.associate { it.syncId to it.targetValue },
            waterMl = waterMl,
        )

    /**
     * Overlay a snapshot's targets onto the current goal rows for judging the past. Rows
     * without a snapshot target keep their current value.
     */
    fun applyTo(goals: List<DailyGoal>, snapshot: GoalSnapshot?): List<DailyGoal> {
        // Without a snapshot, the past is judged with the current targets unchanged.
        if (snapshot == null) return goals
        return goals.map { g -> snapshot.targets[g.syncId]?.let { g.copy(targetValue = it) } ?: g }
    }

    /**
     * The snapshot that was enforcing a day: the newest one taken at or before it, or null
     * when every snapshot is newer than the day.
     */
    fun forDay(date: LocalDate, snapshots: Collection<GoalSnapshot>): GoalSnapshot? =
        snapshots.filter { !it.date.isAfter(date) }.maxByOrNull { it.date }

    /**
     * Whether a corrected plan applies to today: only when no snapshot is dated today or
     * later.
     */
    fun editAppliesToday(today: LocalDate, snapshotDays: Collection<LocalDate>): Boolean =
        snapshotDays.all { it < today }

    // ---- compact text form: "syncId=target;syncId=target" ----

    fun encode(targets: Map<String, Double>): String =
        targets.entries.sortedBy { it.key }.joinToString(";") { "${it.key}=${it.value}" }

    /**
     * Malformed entries are dropped rather than failing, so "a=1;b;=2;c=x" decodes to {a=1.0}.
     * When a key repeats, the last value wins.
     */
    fun decode(text: String): Map<String, Double> =
        text.split(';').mapNotNull { entry ->
            val key = entry.substringBefore('=', missingDelimiterValue = "")
            val value = entry.substringAfter('=', missingDelimiterValue = "").toDoubleOrNull()
            if (key.isEmpty() || value == null) null else key to value
        }.toMap()
}
