package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.levels.FrameTier

/**
 * Everything the UI needs to render the level and the Locker, derived from one
 * snapshot of [ProgressState] plus a live XP figure.
 */
data class LevelStatus(
    val xp: Int = 0,
    val progress: ProgressState = ProgressState(),
) {
    val level: Int get() = LevelCalculator.level(xp)
    val name: LevelName get() = LevelCalculator.levelName(level)
    val inLevel: Pair<Int, Int> get() = LevelCalculator.progress(xp)

    /** The higher of the current level and the stored best level. */
    val rewardLevel: Int get() = maxOf(level, progress.highestLevel)

    /**
     * Derived again from the stored text on every access, like the other getters here.
     */
    val collected: Set<Int> get() = levelSet(progress.claimedLevels)

    /**
     * Owned frame tiers, in the order of the levels that unlocked them.
     */
    val ownedFrames: List<FrameTier>
        get() = collected.sorted().flatMap(RewardCatalog::unlockedAt)
            .filterIsInstance<Reward.Frame>().map { it.tier }

    /**
     * The equipped frame if still owned, else null.
     */
    val frame: FrameTier? get() =
        ownedFrames.firstOrNull { it.name == progress.frame }

    /**
     * Titles need the level-3 milestone claimed. They extend to rewardLevel, so a stored best
     * level keeps titles after XP drops.
     */
    val titles: List<LevelName> get() =
        if (3 in collected) RewardCatalog.titlesUpTo(rewardLevel) else emptyList()

    /**
     * The equipped title if still owned, else the level's name.
     */
    val title: String get() =
        progress.title?.takeIf { t -> titles.any { it.label == t } } ?: name.label

    /** The level to celebrate now, or null. */
    val pendingCelebration: Int?
        get() {
            // Nothing is celebrated until the backfill has finished and its intro was shown.
            if (!progress.backfillDone || !progress.backfillIntroSeen) return null
            return level
                .takeIf { it > progress.lastCelebratedLevel || uncelebrated.isNotEmpty() }
        }

    /** Uncelebrated milestones. Set difference, so a large jump is all captured. */
    val uncelebrated: List<Int>
        get() = (collected - levelSet(progress.celebratedRewardLevels)).sorted()

    /**
     * Each flag depends only on a claimed milestone, not on the current level.
     */
    val animatedRingUnlocked: Boolean get() = 8 in collected
    val extraAccentsUnlocked: Boolean get() = 5 in collected
    val boldShareUnlocked: Boolean get() = 10 in collected

    /** Milestones whose locker items have not been seen, and the items they add. */
    val newInLocker: List<Int> get() = (collected - levelSet(progress.lockerSeenLevels))
        .filter { RewardCatalog.lockerItems(it) > 0 }.sorted()
    /**
     * Counts items, not milestones; one milestone can add several.
     */
    val newLockerItems: Int get() = newInLocker.sumOf { RewardCatalog.lockerItems(it) }

    companion object {
        /**
         * Comma-separated text. Blanks and non-numbers are dropped and duplicates collapse, so "3,
         * 5,x,5" gives {3, 5}, and empty text gives an empty set.
         */
        fun levelSet(text: String): Set<Int> =
            text.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
    }
}
