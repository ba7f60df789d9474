package com.obdero.fitnessapp.track

import com.obdero.fitnessapp.calories.CalorieCalculator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Pure helpers over a session's [Segment] timeline: these functions turn it
 * into the logged title, per-activity totals, calorie figures, split tags and
 * a compact persisted string.
 */
object SessionSegments {

    /**
     * Shown when moving time splits between run and walk with neither reaching 70%.
     */
    const val TITLE_MIX = "Walk + run"
    const val TITLE_LIVE = "Outdoor session"
    const val TITLE_RUN = "Outdoor run"     // ≥70% run-moving
    const val TITLE_WALK = "Outdoor walk"   // ≥70% walk-moving

    /**
     * The logged "character": pure run / pure walk when ≥70% of moving time
     * shares an activity, else [TITLE_MIX]; null when the timeline has no moving
     * time.
     */
    fun title(segments: List<Segment>): String? {
        val movingSec = segments.sumOf { it.movingSec }
        if (movingSec <= 0) return null
        val running = segments.filter { it.kind == SegmentKind.RUN }.sumOf { it.movingSec }
        // Example: 420 s run of 600 s moving gives 0.7, so TITLE_RUN.
        val runShare = running / movingSec.toDouble()
        return when {
            runShare >= 0.7 -> TITLE_RUN
            // Every non-RUN kind counts toward the walk share; with a 0.7 bar at most one branch
            // can match.
            1.0 - runShare >= 0.7 -> TITLE_WALK
            else -> TITLE_MIX
        }
    }

    data class Totals(
        val kind: SegmentKind,
        val meters: Double,
        val movingSec: Int,
        val steps: Int,
        val kcal: Double,
    ) {
        /** sec/m; 0 when no distance under that activity to divide by */
        val pace: Double get() = if (meters > 0) movingSec / meters else 0.0
    }

    /**
     * Ordered as SegmentKind.entries; a kind with no segments gets no entry rather than a zero
     * row.
     */
    fun totals(segments: List<Segment>): List<Totals> = SegmentKind.entries.mapNotNull { kind ->
        val group = segments.filter { it.kind == kind }
        if (group.isEmpty()) null else Totals(
            kind,
            group.sumOf { it.meters },
            group.sumOf { it.movingSec },
            group.sumOf { it.steps },
            group.sumOf { it.kcal },
        )
    }

    /**
     * Fill each segment's kcal from the activity-specific rule: speed-based when
     * the segment has distance and moving time, step-based when it only has
     * steps, else zero.
     */
    fun withCalories(
        segments: List<Segment>,
        strideM: Double,
        weightKg: Double,
    ): List<Segment> = segments.map { s ->
        val minutes = s.movingSec / 60.0
        // Distance takes priority over steps, so steps are ignored whenever the segment has
        // distance and moving time.
        val kcal = when {
            // distance and moving time known — speed in m/min
            s.meters > 0 && minutes > 0 -> {
                // Example: 1200 m over 10 min gives 120 m/min.
                val speed = s.meters / minutes
                if (s.kind == SegmentKind.RUN) CalorieCalculator.runningKcal(speed, minutes, weightKg)
                else CalorieCalculator.walkingKcal(speed, minutes, weightKg)
            }
            // no usable distance but steps attributed here — stride-rated steps
            s.steps > 0 -> {
                if (s.kind == SegmentKind.RUN) CalorieCalculator.runningStepsKcal(s.steps, strideM, weightKg)
                else CalorieCalculator.walkingStepsKcal(s.steps, strideM, weightKg)
            }
            else -> 0.0
        }
        // Only kcal changes; times, distance and steps pass through unchanged.
        s.copy(kcal = kcal)
    }

    /**
     * Snap a timeline to the summary totals — scale distance and moving time
     * proportionally so the last segment ends at the given [movingSec] and
     * [meters].
     */
    fun fitTo(segments: List<Segment>, movingSec: Int, meters: Double): List<Segment> {
        if (segments.isEmpty()) return segments
        val last = segments.last()
        // A zero total or zero-length timeline leaves that axis at ratio 1.0 instead of dividing
        // by zero. Example: endSec 600 to 630 s gives 1.05, so an end at 300 becomes 315.
        val secRatio = if (last.endSec > 0 && movingSec > 0) movingSec.toDouble() / last.endSec else 1.0
        val metersRatio = if (last.endMeters > 0 && meters > 0) meters / last.endMeters else 1.0
        // Only seconds and meters are rescaled; startMs, endMs, steps and kcal keep their values.
        return segments.map { s ->
            s.copy(
                startSec = Math.round(s.startSec * secRatio).toInt(),
                endSec = Math.round(s.endSec * secRatio).toInt(),
                startMeters = s.startMeters * metersRatio,
                endMeters = s.endMeters * metersRatio,
            )
        }
    }

    /**
     * The activity tag for a distance range: the single activity covering ≥10%
     * of it, "R/W" when several do, else the activity with the largest share;
     * null for an empty range or no segments.
     */
    fun tag(segments: List<Segment>, from: Double, to: Double): String? {
        val span = to - from
        if (span <= 0 || segments.isEmpty()) return null
        val share = SegmentKind.entries.associateWith { kind ->
            segments.filter { it.kind == kind }.sumOf { s ->
                (min(s.endMeters, to) - max(s.startMeters, from)).coerceAtLeast(0.0)
            } / span
        }
        val kinds = share.filterValues { it >= 0.1 }.keys
        return when {
            // Even with no overlap at all, some kind is still returned.
            kinds.isEmpty() -> share.maxByOrNull { it.value }?.key?.short
            kinds.size == 1 -> kinds.first().short
            else -> "R/W"
        }
    }

    /**
     * Activity at time [ms]; a boundary instant belongs to the earlier segment,
     * a gap to the segment before it.
     */
    fun kindAt(segments: List<Segment>, ms: Long): SegmentKind? =
        (segments.firstOrNull { ms in it.startMs..it.endMs }
            ?: segments.lastOrNull { ms >= it.startMs })?.kind
            ?: segments.firstOrNull()?.kind

    // ---- persistence (one compact string) ----
    // kind,startSec,endSec,startM,endM,steps,startMs,endMs,kcal ; segments joined by ";"

    fun encode(segments: List<Segment>): String =
        segments.joinToString(";") {
            // Locale.US keeps "." as the decimal mark, since a "," would add fields; values
            // round-trip to 0.1.
            listOf(
                it.kind.code, it.startSec, it.endSec,
                "%.1f".format(Locale.US, it.startMeters),
                "%.1f".format(Locale.US, it.endMeters),
                it.steps, it.startMs, it.endMs,
                "%.1f".format(Locale.US, it.kcal),
            ).joinToString(",")
        }

    /**
     * Empty text, short parts, unknown kinds and unparsable numbers each drop just that segment;
     * fields past the ninth are ignored.
     */
    fun decode(text: String): List<Segment> =
        text.split(';').mapNotNull { part ->
            val f = part.split(',')
            if (f.size < 9) return@mapNotNull null
            val kind = SegmentKind.of(f[0]) ?: return@mapNotNull null
            runCatching {
                Segment(kind, f[1].toInt(), f[2].toInt(), f[3].toDouble(), f[4].toDouble(),
                    f[5].toInt(), f[6].toLong(), f[7].toLong(), f[8].toDouble())
            }.getOrNull()
        }
}
