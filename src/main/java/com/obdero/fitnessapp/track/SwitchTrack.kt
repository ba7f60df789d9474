package com.obdero.fitnessapp.track

/**
 * Online walk/run classifier that builds the track as it happens. Each second
 * is judged from the three instant votes (speed, cadence, intensity), a switch
 * needs sustained support (or a jog speed on its own), and walking is the
 * default when nothing supports a run.
 *
 * A switch backdates its boundary over at most three agreeing seconds, and
 * never before the start of the open segment.
 */
internal class SwitchTrack(
    segments: List<Segment>,
    manual: SegmentKind?,
) {
    var manual: SegmentKind? = manual
        private set

    /** One judged second, from the previous mark to this one, with its instant vote. */
    private class Second(val from: Mark, val to: Mark, val vote: SegmentKind?)

    /**
     * Every segment but the last is restored as closed and not manual; the last one is reopened as
     * the open segment.
     */
    private val closed = segments.dropLast(1).map { it to false }.toMutableList()
    var current: SegmentKind? = segments.lastOrNull()?.kind
        private set
    private var openStart: Mark? = segments.lastOrNull()?.let {
        Mark(it.startSec.toDouble(), it.startMeters, null, it.startMs)
    }
    /**
     * Null on resume so the first add takes that mark's step counter as the baseline; a fresh
     * track starts from 0.
     */
    private var openStartSteps: Int?
    private var openStepsBefore = segments.lastOrNull()?.steps ?: 0
    private var openManual = manual != null

    private var last: Mark? = segments.lastOrNull()?.let {
        Mark(it.endSec.toDouble(), it.endMeters, null, it.endMs)
    }
    private var lastSteps: Int? = null
    private var start: Mark? = null
    private val recent = ArrayDeque<Second>()

    private var streakKind: SegmentKind? = null
    private var streakStart: Second? = null
    private var strongStart: Second? = null

    init {
        openStartSteps = if (segments.isEmpty()) 0 else null
    }

    fun isMoving(sec: Double): Boolean = last == null || sec > last!!.sec

    fun positionSpeed(sec: Double, meters: Double): Double? {
        val dt = sec - (last?.sec ?: 0.0)
        return if (dt > 0) (meters - (last?.meters ?: 0.0)) / dt else null
    }

    /**
     * Advances the classification by one second. [instant] is this second's
     * own vote (null = unknown).
     */
    fun add(mark: Mark, signals: WalkRunSignals, instant: SegmentKind?) {
        // Before any mark, the previous point is the origin, with ms backed off by mark.sec: sec 3
        // at ms 10000 gives 7000.
        val prev = last ?: Mark(0.0, 0.0, 0, mark.ms - (mark.sec * 1000).toLong())
        // Only a fresh track records its start, so its first segment begins there and not at the
        // first switch.
        if (start == null && closed.isEmpty() && openStart == null) start = prev
        if (openStartSteps == null) openStartSteps = mark.steps ?: 0
        if (current != null && openStart == null) openStart = prev
        last = mark
        if (mark.steps != null) lastSteps = mark.steps
        val second = Second(prev, mark, instant)
        recent += second
        // 13 seconds cover an 8-second streak plus the three seconds a switch may backdate over.
        while (recent.size > 13) recent.removeFirst()
        if (manual == null) judge(second, signals)
    }

    private enum class Support { NONE, WEAK, STRONG }

    /**
     * Evidence strength for one kind. Two agreeing votes are strong support,
     * and so is a clearly jog-range speed for running; a single vote counts
     * as weak only when it is the only known vote.
     */
    private fun support(signals: WalkRunSignals, kind: SegmentKind): Support {
        val votes = listOf(signals.speedVote, signals.cadenceVote, signals.intensityVote)
        val known = votes.count { it != null }
        val agree = votes.count { it == kind }
        return when {
            agree >= 2 -> Support.STRONG
            // A jog-range speed makes running strong even with no agreeing votes.
            kind == SegmentKind.RUN && (signals.speed ?: 0.0) >= 3.3 -> Support.STRONG
            known == 1 && agree == 1 -> Support.WEAK
            else -> Support.NONE
        }
    }

    private fun judge(second: Second, signals: WalkRunSignals) {
        // With a segment open, only the opposite kind is judged; with none, running wins only with
        // some support that is at least walking's.
        val (target, evidence) = current?.let {
            val opposite = if (it == SegmentKind.RUN) SegmentKind.WALK else SegmentKind.RUN
            opposite to support(signals, opposite)
        } ?: run {
            val run = support(signals, SegmentKind.RUN)
            val walk = support(signals, SegmentKind.WALK)
            if (run != Support.NONE && run >= walk) SegmentKind.RUN to run
            else SegmentKind.WALK to walk
        }
        // A second with no support ends the streak, so a switch needs unbroken support.
        if (evidence == Support.NONE) {
            resetStreak()
            return
        }
        if (target != streakKind) {
            // A fresh streak adopts this second's own evidence only — never the
            // stale strength of the run it is replacing.
            streakKind = target
            streakStart = second
            strongStart = null
        }
        if (evidence == Support.STRONG) {
            if (strongStart == null) strongStart = second
        } else {
            // A weak second restarts the strong count but keeps the total count.
            strongStart = null
        }
        // Measured to the end of this second: about 5 strong or 8 total
        // flipping seconds trigger the switch.
        val unit = second.to.sec
        val total = unit - streakStart!!.from.sec
        val strong = strongStart?.let { unit - it.from.sec } ?: 0.0
        // Example: a streak starting at 10.0 whose strong seconds end at 15.0 gives 5.0, which
        // passes 4.75.
        if (strong >= 4.75 || total >= 7.75) {
            switchTo(target, backdated(streakStart!!, target))
        }
    }

    /** Pulls the open-segment boundary back over at most three agreeing seconds. */
    private fun backdated(first: Second, kind: SegmentKind): Mark {
        // Second has reference equality, so this finds this exact second; if it is gone, the
        // boundary stays at first.
        val index = recent.indexOf(first)
        var best = first
        val floor = openStart?.sec ?: 0.0
        for (step in 1..3) {
            val candidate = recent.getOrNull(index - step) ?: break
            // Backdating stops at the first disagreeing second or one before the open segment's
            // start.
            if (candidate.vote != kind || candidate.from.sec < floor) break
            best = candidate
        }
        return best.from
    }

    private fun resetStreak() {
        streakKind = null
        streakStart = null
        strongStart = null
    }

    private fun switchTo(kind: SegmentKind, at: Mark) {
        if (current == null) {
            current = kind
            // The first segment of a fresh track starts at the track start, so the seconds before
            // the switch are kept.
            openStart = start ?: at
            openStartSteps = 0
        } else {
            close(at, at.steps ?: lastSteps ?: 0)
            current = kind
            openStart = at
            openStartSteps = at.steps ?: lastSteps ?: 0
        }
        openManual = manual != null
        resetStreak()
    }

    /**
     * Null returns to classifying but keeps the open segment as it is; the current kind only flags
     * it manual, with no split.
     */
    fun setManual(kind: SegmentKind?) {
        manual = kind
        resetStreak()
        if (kind != null && kind != current) {
            val at = last
            if (current == null || at == null) {
                current = kind
                openStart = start ?: at
                openStartSteps = 0
            } else {
                close(at, at.steps ?: lastSteps ?: 0)
                current = kind
                openStart = at
                openStartSteps = at.steps ?: lastSteps ?: 0
            }
            openManual = true
        } else if (kind != null) {
            openManual = true
        }
    }

    private fun close(end: Mark, endSteps: Int) {
        val from = openStart ?: return
        val kind = current ?: return
        // Example: counter 120 at open, 180 at close, 40 carried gives 100; a counter that goes
        // back counts 0.
        val steps = (endSteps - (openStartSteps ?: endSteps)).coerceAtLeast(0) + openStepsBefore
        openStepsBefore = 0
        if (end.sec > from.sec) {
            closed += Segment(
                kind, from.sec.toInt(), end.sec.toInt(),
                from.meters, end.meters, steps, from.ms, end.ms,
            ) to openManual
        }
        // Zero-length closes are dropped.
    }

    /**
     * Closed segments plus the open one up to the last mark, without changing state.
     */
    fun spans(): List<Pair<Segment, Boolean>> {
        val startMark = openStart ?: return closed.toList()
        val kind = current ?: return closed.toList()
        val end = last ?: return closed.toList()
        val endSteps = end.steps ?: lastSteps ?: openStartSteps ?: 0
        val steps = (endSteps - (openStartSteps ?: endSteps)).coerceAtLeast(0) + openStepsBefore
        val open = Segment(
            kind, startMark.sec.toInt(), end.sec.toInt(),
            startMark.meters, end.meters, steps, startMark.ms, end.ms,
        )
        // Zero-length opens are dropped, unless it is the only segment.
        return closed + listOfNotNull(
            (open to openManual).takeIf { open.endSec > open.startSec || closed.isEmpty() },
        )
    }

    private companion object {
        const val TOLERANCE = 0.25
    }
}
