/*
 * Checks the track package's pure route maths on synthetic fixes: simplifying a route down to
 * corners beyond a tolerance, turning 100 m marks into per-kilometre splits, and replaying fixes
 * into distance, moving time and marks. It also covers classifying seconds of motion as run or
 * walk and filtering GPS fixes. walkNorth steps latitude by speed over about 111,195 m per degree,
 * the figure the last test checks for one degree.
 */
package com.obdero.fitnessapp.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackTest {
    /** A straight walk north at [speed] m/s, one fix a second. */
    private fun walkNorth(seconds: Int, speed: Double, startMs: Long = 0L) =
        (0..seconds).map { s -> Triple(51.0 + s * speed / 111_195.0, -0.1, startMs + s * 1000L) }

    @Test fun routeSimplifierKeepsOnlyCornersBeyondTheTolerance() {
        val p = { lat: Double, lng: Double -> TrackPoint(lat, lng, 0) }
        // The line runs due north, then turns due east. Points 1 and 3 lie on straight runs, and
        // the last point's drift of about 1 cm is under the 3 m tolerance. So only the start, the
        // corner and the end remain.
        val line = listOf(p(51.0, 0.0), p(51.0005, 0.0), p(51.001, 0.0), p(51.001, 0.001), p(51.0010001, 0.002))
        val kept = RouteSimplifier.simplify(line, toleranceM = 3.0)
        assertEquals(listOf(line[0], line[2], line[4]), kept)
    }

    @Test fun splitsInterpolateMarksAndFindTheFastest() {
        // 2.5 km: 30 s per 100 m for the first km, 25 s per 100 m after.
        val marks = (1..25).map { if (it <= 10) it * 30 else 300 + (it - 10) * 25 }
        val splits = Splits.of(marks, 2500.0, 675)
        // Each split's time is the difference of the marks at its ends: 300, then 550 − 300 = 250,
        // then 675 − 550 = 125 for the last half kilometre.
        assertEquals(listOf(Split(1, 1000.0, 300), Split(2, 1000.0, 250), Split(3, 500.0, 125)), splits)
        assertEquals(splits[1], Splits.fastest(splits))
    }

    @Test fun replayRebuildsDistanceMovingTimeAndMarks() {
        // 300 s at 1.5 m/s make 450 m.
        val result = OutdoorReplay.replay(walkNorth(300, 1.5))!!
        assertEquals(450.0, result.distanceMeters, 2.0)
        assertTrue(result.movingSec in 280..300)
        // 450 m pass four 100 m marks.
        assertEquals(4, result.marks.size)
        assertTrue(result.marks.zipWithNext().all { (a, b) -> b > a })
    }

    @Test fun walkRunClassifierSplitsARunFromAWalk() {
        val seconds = (1..120).map { s ->
            val meters = if (s <= 60) s * 3.6 else 216 + (s - 60) * 1.2
            WalkRunSecond(ms = s * 1000L, movingMs = s * 1000L, moving = true, meters = meters, steps = null,
                speeds = listOf(if (s <= 60) 3.6 else 1.2))
        }
        val segments = WalkRunClassifier.endOfSession(seconds)
        assertEquals(listOf(SegmentKind.RUN, SegmentKind.WALK), segments.map { it.kind })
        // The switch at 60 s is placed within a few seconds.
        assertTrue(segments[0].endSec in 55..62)
        // The speed vote splits somewhere between 1.9 and 2.5 m/s.
        assertEquals(SegmentKind.WALK, WalkRunClassifier.speedVote(1.9))
        assertEquals(SegmentKind.RUN, WalkRunClassifier.speedVote(2.5))
    }

    @Test fun locationFilterDropsInaccurateAndImpossibleFixes() {
        val filter = LocationFilter()
        filter.start(0)
        assertTrue(filter.process(GpsFix(51.0, 0.0, 5f, 1_000)) is LocationFilter.Result.Accepted)
        // 0.01° north in one second is about 1.1 km/s, so the fix is dropped as too fast.
        assertEquals(LocationFilter.Result.Dropped(LocationFilter.Drop.TOO_FAST), filter.process(GpsFix(51.01, 0.0, 5f, 2_000)))
        // A fix with 50 m accuracy is dropped as inaccurate.
        assertEquals(LocationFilter.Result.Dropped(LocationFilter.Drop.INACCURATE), filter.process(GpsFix(51.0, 0.0, 50f, 3_000)))
        // A fix no newer than the last accepted one is dropped.
        assertEquals(LocationFilter.Result.Dropped(LocationFilter.Drop.NOT_NEWER), filter.process(GpsFix(51.0, 0.0, 5f, 1_000)))
        assertEquals(111_195.0, Geo.meters(51.0, 0.0, 52.0, 0.0), 10.0)
    }
}
