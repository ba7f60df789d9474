/*
 * These tests check StreakRequirement's wording and threshold under the US locale, which makes the
 * thousands separator a comma.
 */
package com.obdero.fitnessapp.goal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Locale

class StreakRequirementTest {
    @Test fun streakNeedsTheStepGoal() {
        Locale.setDefault(Locale.US)
        // 8000 − 4520 = 3480 steps missing.
        assertEquals("3,480 steps to go to keep your streak", StreakRequirement(4520, 8000).missingSummary())
        assertNull(StreakRequirement(8000, 8000).missingSummary())
        // A goal of 0 is never met.
        assertFalse(StreakRequirement(100, 0).isMet)
    }
}
