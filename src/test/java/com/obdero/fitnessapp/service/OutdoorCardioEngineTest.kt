/*
 * Exercises OutdoorCardioEngine directly with synthetic fixes and step counts, without the service
 * or a real clock. Each test starts from an engine already moved to ACTIVE at t0. walk feeds one
 * fix and one tick per second, and pauses, resumes and the end are explicit transitions with their
 * own timestamps.
 */
package com.obdero.fitnessapp.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine the tracking service records an outdoor session through. */
class OutdoorCardioEngineTest {
    private val t0 = 1_000_000L
    /**
     * JUnit builds a new test instance per method, so each test gets its own engine.
     */
    private val engine = OutdoorCardioEngine().apply { transitionTo(OutdoorSessionState.ACTIVE, timestamp = t0) }

    /** One fix a second, walking north at 2 m/s. */
    private fun walk(fromSec: Int, toSec: Int) = (fromSec..toSec).forEach { s ->
        val t = t0 + s * 1000L
        // 2 m per second north, over about 111,195 m per degree of latitude.
        engine.processLocation(CardioLocationFix(51.0 + s * 2.0 / 111_195.0, -0.1, 5f, t))
        engine.tick(t)
    }

    @Test fun fixesMakeTheRouteAndDistanceAndAPauseIsNotCounted() {
        walk(1, 120)
        assertTrue(engine.exportState().isRunning)
        engine.transitionTo(OutdoorSessionState.PAUSED, PauseReason.MANUAL, t0 + 121_000)
        // A fix while PAUSED is rejected, so the jump to a far latitude adds no distance.
        assertFalse(engine.processLocation(CardioLocationFix(51.01, -0.1, 5f, t0 + 150_000)))
        engine.transitionTo(OutdoorSessionState.ACTIVE, timestamp = t0 + 181_000)
        engine.transitionTo(OutdoorSessionState.ENDED, timestamp = t0 + 181_000)

        // 120 seconds at 2 m/s make 240 m, and the paused minute adds nothing.
        assertEquals(240.0, engine.distanceMeters, 20.0)
        // Active time runs from t0 to the pause at 121 s. The 60 paused seconds are left out, and
        // ending at the resume timestamp adds none.
        assertEquals(121, engine.getElapsedSec())
        assertTrue(engine.getRoutePoints().size > 100)
        assertFalse(engine.exportState().isRunning)
        // The finished session is one that SessionRules says to save.
        assertEquals(SessionRules.Verdict.SAVE, SessionRules.verdict(engine.getElapsedSec(), engine.sessionSteps, engine.distanceMeters))
    }

    @Test fun stepsTakenWhileTrackingWasCutAreCreditedUpToTheCadenceCap() {
        engine.processSteps(1_000f, t0)
        // The first reading sets a baseline, so 1,100 after 1,000 credits 100.
        assertEquals(100, engine.processSteps(1_100f, t0 + 10_000))
        // 60 s without recording allow at most 60 × 3.5 = 210 of the 500 steps counted meanwhile.
        engine.markInterruptionGap(t0 + 10_000, t0 + 70_000, estimateFromSteps = true)
        // The 100 steps before the gap plus the 210 cap give 310, not 600.
        assertEquals(310, engine.processSteps(1_600f, t0 + 70_000))
    }
}
