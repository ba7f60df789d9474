/*
 * Pins the XP rules, the level curve and the level rewards with fixed numbers. Session XP is
 * capped per session and per day, streak XP has a ceiling, and the XP needed for each level grows
 * quadratically.
 */
package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.levels.FrameTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XpRulesTest {
    @Test fun sessionAndStreakXpAreCapped() {
        assertEquals(20, XpRules.sessionXp(29 * 60 + 59))
        // The daily session total stops at 60: with 40 already earned, only 20 of the 30 fits, and
        // with 70 already earned, none does.
        assertEquals(20, XpRules.capSession(30, alreadyToday = 40))
        assertEquals(0, XpRules.capSession(30, alreadyToday = 70))
        assertEquals(70, XpRules.streakXp(12))
        assertEquals(0, XpRules.streakXp(-1))
        assertEquals(50 + 3 * 20 + 60 + 70, XpRules.dailyMax(3))
    }

    @Test fun levelsFollowTheQuadraticCurve() {
        // The values fit totalXpForLevel(n) = 50 × n × (n − 1), giving 100 for level 2, 300 for
        // level 3 and 600 for level 4. So 350 XP is 50 into level 3's span of 300, and 450 is
        // halfway through it, route position 3.5.
        assertEquals(1, LevelCalculator.level(99))
        assertEquals(2, LevelCalculator.level(100))
        assertEquals(3, LevelCalculator.level(300))
        assertEquals(45, LevelCalculator.level(LevelCalculator.totalXpForLevel(45)))
        assertEquals(44, LevelCalculator.level(LevelCalculator.totalXpForLevel(45) - 1))
        assertEquals(50 to 300, LevelCalculator.progress(350))
        assertEquals(LevelName.MOVER, LevelCalculator.levelName(5))
        assertEquals(3.5, RouteProfile.position(LevelStatus(xp = 450)), 1e-9)
    }

    @Test fun rewardsAndTheLockerFollowClaimedLevels() {
        assertEquals(listOf(FrameTier.BRONZE, FrameTier.SILVER), RewardCatalog.framesUpTo(12))
        assertEquals(35, RewardCatalog.minLevel(FrameTier.ANIMATED_35))
        assertEquals("Profile title", RewardCatalog.fullName(3))
        assertEquals("Bronze frame and 6 extra accent colours", RewardCatalog.fullName(5))
        assertEquals("Silver frame +1", RewardCatalog.flag(10))

        val status = LevelStatus(
            xp = LevelCalculator.totalXpForLevel(11),
            progress = ProgressState(claimedLevels = "3,5,10", frame = "SILVER", lockerSeenLevels = "3"),
        )
        assertEquals(listOf(FrameTier.BRONZE, FrameTier.SILVER), status.ownedFrames)
        assertEquals(FrameTier.SILVER, status.frame)
        // With levels 3, 5 and 10 claimed and level 3 already seen, levels 5 and 10 are new in the
        // locker.
        assertEquals(listOf(5, 10), status.newInLocker)
        assertEquals(3, status.newLockerItems)
        // A GOLD frame is not owned when only level 5 is claimed, so the frame shown is null.
        assertNull(LevelStatus(progress = ProgressState(frame = "GOLD", claimedLevels = "5")).frame)
    }
}
