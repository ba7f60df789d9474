package com.obdero.fitnessapp.track

/**
 * Replays persisted GPS fixes through a [TrackRecorder] in track mode to
 * rebuild a session's distance, moving time and marks.
 */
object OutdoorReplay {

    /** Accuracy is not persisted; every replayed fix gets this value. */
    const val ASSUMED_ACCURACY_M = 10f

    data class Result(
        val distanceMeters: Double,
        val movingSec: Int,
        val marks: List<Int>,
        val points: Int,
    )

    /** [points] = (lat, lng, tMs) ascending or not — sorted internally. */
    fun replay(points: List<Triple<Double, Double, Long>>): Result? {
        /**
         * Sorting is stable, so fixes with equal timestamps keep their input order.
         */
        val ordered = points.sortedBy { it.third }
        /**
         * A single fix gives no distance, so fewer than two returns null rather than an empty
         * result.
         */
        if (ordered.size < 2) return null

        val rec = TrackRecorder(countResumeGap = true)
        /**
         * The clock starts at the earliest fix, not the wall clock, so moving time spans only the
         * track.
         */
        rec.start(nowMs = ordered.first().third)
        ordered.forEach { (lat, lng, t) ->
            rec.onFix(GpsFix(lat, lng, ASSUMED_ACCURACY_M, t))
            rec.tick(nowMs = t)
        }
        rec.finish()

        return Result(
            distanceMeters = rec.distanceMeters,
            movingSec = (rec.movingMillis / 1000L).toInt(),
            marks = rec.marks,
            points = ordered.size,
        )
    }

    /** Replays the fixes with step counts, collecting one [WalkRunSecond] per
     *  fix, and closes the run with [WalkRunClassifier.endOfSession].
     *  [steps] aligns by index with [points]; missing entries feed no steps. */
    fun segments(
        points: List<Triple<Double, Double, Long>>,
        steps: List<Int?> = emptyList(),
    ): List<Segment> {
        // Indices are sorted, not points, so each fix stays paired with steps at its original
        // index.
        val order = points.indices.sortedBy { points[it].third }
        if (order.size < 2) return emptyList()

        val rec = TrackRecorder(countResumeGap = true)
        var activeMs = 0L
        val seconds = ArrayList<WalkRunSecond>()
        rec.start(nowMs = points[order.first()].third)
        order.forEach { i ->
            val (lat, lng, t) = points[i]
            steps.getOrNull(i)?.let { rec.onSteps(it, t) }
            rec.onFix(GpsFix(lat, lng, ASSUMED_ACCURACY_M, t))
            rec.tick(nowMs = t)
            // A fix is active only if moving time grew on it; activeMs holds the last total seen.
            val active = rec.movingMillis > activeMs
            if (active) activeMs = rec.movingMillis
            seconds += WalkRunSecond(
                ms = t,
                movingMs = rec.movingMillis,
                moving = active,
                meters = rec.distanceMeters,
                steps = steps.getOrNull(i),
            )
        }
        return WalkRunClassifier.endOfSession(seconds)
    }
}
