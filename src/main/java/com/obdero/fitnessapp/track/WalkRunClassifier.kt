package com.obdero.fitnessapp.track

import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.absoluteValue

/**
 * Tells walking from running while it happens, from GPS speed, step cadence and
 * accelerometer spread, and rebuilds the spans from the recorded seconds at the
 * end of a session.
 */
class WalkRunClassifier(
  segments: List<Segment> = emptyList(),
  manual: SegmentKind? = null,
) {
  private val track = SwitchTrack(segments, manual)
  private val incoming = mutableListOf<Double>()
  private val incomingGps = mutableListOf<String>()
  private val incomingAt = mutableListOf<Long>()
  private val incomingDelays = mutableListOf<Long>()
  private val history = ArrayDeque<Pair<Long, Double>>()            // ms to m/s
  /** Recent position speeds, used when there is no GPS speed. */
  private val bridge = ArrayDeque<Double>()
  private val stepHistory = ArrayDeque<Long>()
  /** Delivery delays of the most recent steps, to tell whether delivery is batching. */
  private val delays = ArrayDeque<Long>()
  /** Accelerometer stats per update, summed for the spread over the last few. */
  private val secondBuckets = ArrayDeque<AccelStats>()
  private var accelCount = 0
  private var accelSum = 0.0
  private var accelSumSq = 0.0

  /**
   * Whether step delivery has been seen batching. Latched: once set it stays set.
   */
  var batched = false
    private set

  val kind: SegmentKind get() = track.current ?: SegmentKind.WALK
  var manual: SegmentKind?
    get() = track.manual
    set(value) { track.setManual(value) }

  /**
   * @param speed Doppler speed.
   * @param speedAccuracy the accuracy of [speed].
   */
  fun onFix(speed: Double?, speedAccuracy: Double?, accuracy: Double) {
    incomingGps += if (speed == null) "-" else
      String.format(Locale.US, "%.2f/%s/%.0f", speed,
        speedAccuracy?.let { String.format(Locale.US, "%.2f", it) } ?: "?", accuracy)
    // Non-null here because acceptDoppler already rejects a null speed.
    if (acceptDoppler(speed, speedAccuracy, accuracy)) incoming += speed!!
  }

  /**
   * @param delayMs how long after the step it reached us.
   */
  fun onStep(stepMs: Long, delayMs: Long) {
    incomingAt += stepMs
    incomingDelays += delayMs
    stepHistory.addLast(stepMs)
    while (stepHistory.size > CADENCE_STEPS) stepHistory.removeFirst()
    delays.addLast(delayMs)
    while (delays.size > BATCH_CHECK_STEPS) delays.removeFirst()
    // Five of the last ten steps arriving more than 1.5 s late sets the latch, so cadence is off
    // for the rest of the session.
    if (delays.count { it > BATCH_DELAY_MS } >= 5) batched = true
  }

  fun onAccel(magnitude: Double) {
    accelCount++
    accelSum += magnitude
    accelSumSq += magnitude * magnitude
  }

  fun update(movingMs: Long, meters: Double, steps: Int?, nowMs: Long): WalkRunSecond {
    val speeds = incoming.toList()
    val gps = incomingGps.toList()
    val stepTimes = incomingAt.toList()
    val stepDelays = incomingDelays.toList()
    incoming.clear(); incomingGps.clear(); incomingAt.clear(); incomingDelays.clear()
    val accel = AccelStats(accelCount, accelSum, accelSumSq)
    accelCount = 0; accelSum = 0.0; accelSumSq = 0.0

    for (v in speeds) history.addLast(nowMs to v)
    // Speeds are stamped with the update time, not the fix time, so a speed leaves the median once
    // its update is 3 s or more old.
    while (history.isNotEmpty() && history.first().first <= nowMs - WalkRunClassifier.SPEED_WINDOW_MS) {
      history.removeFirst()
    }
    secondBuckets.addLast(accel)
    while (secondBuckets.size > INTENSITY_TICKS) secondBuckets.removeFirst()

    // Position speed is only read while moving.
    val elapsed = movingMs / 1000.0
    val isMoving = track.isMoving(elapsed)
    val positionSpeed = if (isMoving) track.positionSpeed(elapsed, meters) else null
    if (positionSpeed != null) {
      bridge.addLast(positionSpeed)
      while (bridge.size > POSITION_SECONDS) bridge.removeFirst()
    }

    // Null when no Doppler speed is in the window; the median of the recent position speeds stands
    // in.
    val rawSpeed = median(history.map { it.second })
    val lastStep = stepHistory.maxOrNull()
    val signals = WalkRunSignals(
      speed = rawSpeed ?: median(bridge),
      speedFromGps = rawSpeed != null,
      // Batched delivery means steps arrive in clumps, so a cadence read here
      // would be the clump rate rather than the one you are walking at.
      cadence = if (batched || lastStep == null || nowMs - lastStep > STEP_TIMEOUT_MS) null else cadence(stepHistory.sorted()),
      intensity = secondBuckets.fold(AccelStats()) { acc, s -> acc.plus(s) }.std(MIN_ACCEL_SAMPLES),
    )

    if (isMoving) {
      // The vote uses the mean of this update's Doppler speeds only, falling back to the position
      // speed.
      track.add(Mark(elapsed, meters, steps, nowMs), signals, speedVote(speeds.averageOrNull() ?: positionSpeed))
    }
    return WalkRunSecond(
      nowMs, movingMs, isMoving,
      meters, steps,
      speeds, gps,
      stepTimes, stepDelays,
      accel,
      batched, manual,
      signals, kind,
    )
  }

  /**
   * Records a stretch with no pace to go on. It is added under the manual kind,
   * or as a walk when none is set, and the record keeps that kind.
   */
  fun addGap(movingMs: Long, meters: Double, steps: Int?, nowMs: Long): WalkRunSecond {
    // Manual is forced to the anchor for this one add and then put back, so a gap never leaves a
    // manual choice behind.
    val restore = manual
    val anchor = restore ?: SegmentKind.WALK
    manual = anchor
    track.add(Mark(movingMs / 1000.0, meters, steps, nowMs), WalkRunSignals(), null)
    if (restore == null) manual = null
    // Cleared so position speeds from before the gap do not feed the fallback after it.
    bridge.clear()
    return WalkRunSecond(
      nowMs, movingMs, true,
      meters, steps,
      gps = listOf(GAP_TAG),
      manual = anchor, kind = kind,
    )
  }

  fun segments(): List<Segment> = track.spans().map { it.first }

  companion object {
    const val GAP_TAG = "gap"
    const val CADENCE_STEPS = 6
    /** How long after the last step cadence is still read, in ms. */
    const val STEP_TIMEOUT_MS = 3000L
    /** Fewest accelerometer samples for a spread. */
    const val MIN_ACCEL_SAMPLES = 40
    const val STRONG_SEC = 5.0
    const val WEAK_SEC = 8.0
    /** Average speed splitting run from walk when no span came out. */
    const val MID_SPEED = 2.2
    const val MAX_BACKDATE_SEC = 3
    const val WALK_SPEED = 2.0
    const val RUN_SPEED = 2.4
    const val SPRINT_SPEED = 3.3
    const val WALK_CADENCE = 130.0
    const val RUN_CADENCE = 145.0
    const val INTENSITY_THRESHOLD = 5.0
    const val INTENSITY_MARGIN = 0.5
    const val INTENSITY_TICKS = 4
    const val INTENSITY_RUN = 5.5
    const val INTENSITY_WALK = 4.5
    /** How long GPS speeds stay in the median, in ms. */
    const val SPEED_WINDOW_MS = 3000L
    /** Spans shorter than this are folded into a neighbour. */
    const val MIN_SEGMENT_SEC = 20
    /** Position speeds kept for the fallback median. */
    const val POSITION_SECONDS = 3
    /** Worst fix accuracy whose Doppler speed is taken. */
    const val MAX_FIX_ACCURACY = 30.0
    const val MAX_SPEED_ACCURACY = 1.0
    /** A step delivered later than this counts towards batching, in ms. */
    const val BATCH_DELAY_MS = 1_500L
    /** Recent steps checked for batching. */
    const val BATCH_CHECK_STEPS = 10

    fun speedVote(speed: Double?): SegmentKind? = when {
        speed == null -> null
        speed >= RUN_SPEED -> SegmentKind.RUN
        speed <= WALK_SPEED -> SegmentKind.WALK
        else -> null
    }

    fun cadenceVote(cadence: Double?): SegmentKind? = when {
        cadence == null -> null
        cadence >= RUN_CADENCE -> SegmentKind.RUN
        cadence <= WALK_CADENCE -> SegmentKind.WALK
        else -> null
    }

    fun intensityVote(intensity: Double?): SegmentKind? = when {
        intensity == null -> null
        intensity >= INTENSITY_RUN -> SegmentKind.RUN
        intensity <= INTENSITY_WALK -> SegmentKind.WALK
        else -> null
    }

    fun acceptDoppler(speed: Double?, speedAccuracy: Double?, accuracy: Double): Boolean =
        speed != null && speed >= 0 &&
          (speedAccuracy == null || speedAccuracy <= MAX_SPEED_ACCURACY) &&
          accuracy <= MAX_FIX_ACCURACY

    /**
     * Rebuilds the spans from the recorded seconds, reading the evidence on both
     * sides of each second.
     */
    fun endOfSession(records: List<WalkRunSecond>): List<Segment> {
      val sorted = records.sortedBy { it.ms }
      // Moving seconds only, each further on in moving time than the one before.
      val unique = ArrayList<Int>()
      var last = -1L
      // When several records share a moving time, only the first is kept, which keeps every dt
      // below positive.
      for ((i, r) in sorted.withIndex()) if (r.moving && r.movingMs > last) { unique.add(i); last = r.movingMs }
      if (unique.isEmpty()) return emptyList()
      val batched = sorted.any { it.batched }
      val stepTimes = sorted.flatMap { it.stepTimes }.sorted()

      val position = DoubleArray(unique.size) { i ->
        val r = sorted[unique[i]]
        // For the first kept second, getOrNull(-1) gives null, so its speed is measured from zero
        // metres at zero time.
        val prev = sorted.getOrNull(unique.getOrNull(i - 1) ?: -1)
        // For example, 12 m at 3000 ms to 15 m at 4000 ms gives 3 m/s.
        val dt = (r.movingMs - (prev?.movingMs ?: 0L)) / 1000.0
        if (dt > 0) (r.meters - (prev?.meters ?: 0.0)) / dt else 0.0
      }
      val track = SwitchTrack(emptyList(), null)
      for ((n, i) in unique.withIndex()) {
        val r = sorted[i]
        // Up to two records either side, kept only within 1.5 s before to just under 1.5 s after
        // this one.
        val gaugeRows = sorted.subList((i - 2).coerceAtLeast(0), (i + 3).coerceAtMost(sorted.size))
          .filter { it.ms in (r.ms - 1_500) until (r.ms + 1_500) }
        val speed = median(gaugeRows.flatMap { it.speeds })
        val cadence = if (batched) null
          else centredCadence(stepTimes, r.ms)
        // Four records, one before to two after, to match the live spread over the last four
        // updates.
        val accel = (i - 1..i + 2).mapNotNull { sorted.getOrNull(it)?.accel }
          .fold(AccelStats()) { acc, s -> acc.plus(s) }.std(MIN_ACCEL_SAMPLES)
        val rawSpeed = speed ?: run {
          val p = (maxOf(0, n - 1)..minOf(unique.lastIndex, n + 1)).map { position[it] }
          median(p)
        }
        // Marked as GPS speed only when it came from Doppler rows, not from the position fallback.
        val signals = WalkRunSignals(rawSpeed, rawSpeed != null && speed != null, cadence, accel)
        // Replays the manual choice as it was at this second.
        if (r.manual != track.manual) track.setManual(r.manual)
        track.add(Mark(r.movingMs / 1000.0, r.meters, r.steps, r.ms), signals, speedVote(r.speeds.averageOrNull() ?: position[n]))
      }
      var spans = track.spans()
      if (spans.isEmpty()) { // No span came out: one span over the whole move, by average speed.
        val last = sorted[unique.last()]
        val first = sorted[unique.first()]
        // For example, 1100 m over 500 s is 2.2 m/s, which counts as a run.
        val speed = if (last.movingMs > 0) last.meters / (last.movingMs / 1000.0) else 0.0
        spans = listOf(
          Segment(
            if (speed >= MID_SPEED) SegmentKind.RUN else SegmentKind.WALK,
            0, (last.movingMs / 1000).toInt(), 0.0,
            last.meters, last.steps ?: 0, first.ms - first.movingMs, last.ms,
          ) to false,
        )
      }
      val merged = mergeShort(spans)
      // With batched delivery the step times cannot place the steps, so the
      // spans keep their own counts.
      val total = sorted.lastOrNull { it.steps != null }?.steps
      return if (batched || total == null) merged else shareSteps(merged, stepTimes, total)
    }

    /**
     * Folds spans shorter than [MIN_SEGMENT_SEC] into a neighbour, shortest first.
     * Spans flagged in the pair's second value are kept.
     */
    private fun mergeShort(spans: List<Pair<Segment, Boolean>>): List<Segment> {
      val list = spans.toMutableList()
      while (list.size > 1) {
        // Stops once no unflagged span is under the minimum.
        val weakest = list.indices.filter { !list[it].second && list[it].first.movingSec < WalkRunClassifier.MIN_SEGMENT_SEC }
          .minByOrNull { list[it].first.movingSec } ?: break
        val prev = list.getOrNull(weakest - 1)
        val next = list.getOrNull(weakest + 1)
        // When both neighbours have the same kind, all three become one span, flagged only if both
        // neighbours were.
        if (prev != null && next != null && prev.first.kind == next.first.kind) {
          val joined = join(join(prev.first, list[weakest].first), next.first)
          repeat(3) { list.removeAt(weakest - 1) }
          list.add(weakest - 1, joined to (prev.second && next.second))
        } else if (next != null && (prev == null || prev.first.movingSec < next.first.movingSec)) {
          // join keeps the first span's kind, so the kind is set back to the next span's.
          list[weakest + 1] = join(list[weakest].first, next.first).copy(kind = next.first.kind) to next.second
          list.removeAt(weakest)
        } else { list[weakest - 1] = join(prev!!.first, list[weakest].first) to prev.second; list.removeAt(weakest) }
      }
      return list.map { it.first }
    }

    private fun join(a: Segment, b: Segment) =
      a.copy(
        endSec = b.endSec, endMeters = b.endMeters,
        steps = a.steps + b.steps, endMs = b.endMs,
      )

    /**
     * Shares the measured step total across spans in proportion to the step
     * times that fall in each; the last span takes the remainder.
     */
    private fun shareSteps(spans: List<Segment>, stepTimes: List<Long>, total: Int): List<Segment> {
      // A step counts in a span when its time is after the start and at or before the end.
      val weights = spans.map { s -> stepTimes.count { it > s.startMs && it <= s.endMs } }
      val sum = weights.sum()
      // With no step inside any span there is nothing to share by, so the counts stay.
      if (sum == 0) return spans
      var given = 0
      return spans.mapIndexed { i, s ->
        val share = if (i == spans.lastIndex) total - given
          else Math.round(total.toDouble() * weights[i] / sum).toInt()
        given += share
        // Earlier shares rounded up can leave the remainder below zero, so it is clamped.
        s.copy(steps = share.coerceAtLeast(0))
      }
    }

    /** Steps per minute from the median interval over the last [CADENCE_STEPS] steps. */
    private fun cadence(sorted: List<Long>): Double? {
      if (sorted.size < CADENCE_STEPS) return null
      val window = sorted.takeLast(CADENCE_STEPS)
      // For example, a median interval of 400 ms gives 150 steps per minute.
      val medianInterval = median(window.zipWithNext { a, b -> (b - a).toDouble() }) ?: return null
      return if (medianInterval > 0) 60_000.0 / medianInterval else null
    }

    /** Cadence from the steps around [ms], or null when no step lies within 1.5 s of it. */
    private fun centredCadence(sorted: List<Long>, ms: Long): Double? {
      if (sorted.size < CADENCE_STEPS) return null
      var i = sorted.binarySearch(ms)
      // A miss gives the insertion point, the index of the first later step.
      if (i < 0) i = -i - 1
      // The nearest step on either side must lie within 1.5 s.
      if ((listOfNotNull(sorted.getOrNull(i - 1), sorted.getOrNull(i))
          .minOf { (it - ms).absoluteValue }) > 1_500L) return null
      // Six steps centred on the insertion point, moved inwards at the list ends; for example, i =
      // 4 gives j = 1.
      val j = (i - CADENCE_STEPS / 2).coerceIn(0, sorted.size - CADENCE_STEPS)
      return cadence(sorted.subList(j, j + CADENCE_STEPS))
    }

    internal fun median(values: Collection<Double>): Double? {
      if (values.isEmpty()) return null
      val s = values.sorted()
      val m = s.size / 2
      // For an even count, the mean of the two middle values.
      return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    private fun List<Double>.averageOrNull(): Double? = takeIf { it.isNotEmpty() }?.average()
  }
}
