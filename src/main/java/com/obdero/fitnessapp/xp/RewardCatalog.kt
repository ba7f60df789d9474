package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.levels.FrameTier

/**
 * The reward catalog: what unlocks at each level. Level-card copy (flags,
 * full names, collected lines and notification lines) is derived from
 * [unlockedAt], so each level's reward has a single definition.
 *
 * Level 1 unlocks nothing. From level 30 on, an animated frame unlocks
 * every 5 levels.
 */
object RewardCatalog {

    /** Levels at which the non-frame rewards unlock. */
    const val TITLE_LEVEL = 3
    const val ACCENTS_LEVEL = 5
    const val RING_LEVEL = 8
    const val BOLD_LEVEL = 10

    /** Animated frame tiers, in unlock order. */
    private val animated = listOf(
        FrameTier.ANIMATED_30, FrameTier.ANIMATED_35,
        FrameTier.ANIMATED_40, FrameTier.ANIMATED_45,
        FrameTier.ANIMATED_50,
    )

    /**
     * Keep entries in ascending level order with each level listed once. next() and framesUpTo()
     * depend on that order, and unlockedAt() reads only the first match. The animated frames land
     * at 30, 35, 40, 45 and 50.
     */
    val table: List<Pair<Int, List<Reward>>> = listOf(
        3 to listOf(Reward.Title),
        5 to listOf(Reward.Frame(FrameTier.BRONZE), Reward.ExtraAccents),
        8 to listOf(Reward.AnimatedRing),
        10 to listOf(Reward.Frame(FrameTier.SILVER), Reward.BoldShareCard),
        15 to listOf(Reward.Frame(FrameTier.GOLD)),
        20 to listOf(Reward.Frame(FrameTier.PLATINUM)),
        25 to listOf(Reward.Frame(FrameTier.DIAMOND)),
    ) + animated.mapIndexed { i, tier -> (30 + i * 5) to listOf(Reward.Frame(tier)) }

    /**
     * Levels with no entry, such as 1, 0 or negatives, give an empty list rather than null.
     */
    fun unlockedAt(level: Int): List<Reward> =
        table.firstOrNull { it.first == level }?.second.orEmpty()

    /** Unlock levels up to and including [level]. */
    fun rewardLevelsUpTo(level: Int): List<Int> =
        table.map { it.first }.filter { it <= level }

    fun isRewardLevel(level: Int): Boolean = table.any { it.first == level }

    /** Ladder flag label: first reward's short name, "+N" for extras. */
    fun flag(level: Int): String? {
        val rewards = unlockedAt(level)
        if (rewards.isEmpty()) return null
        val head = rewards.first().short
        // Two rewards give the first's short name followed by " +1".
        return if (rewards.size > 1) "$head +${rewards.size - 1}" else head
    }

    /** The labels of a level's rewards joined as a sentence: "A, B and c". */
    fun fullName(level: Int): String {
        val names = unlockedAt(level).map { it.label }
        // For example, labels "A" and "B" give "A and b". Only the last label's first character is
        // lowercased. A level with no rewards gives "" rather than null.
        return when (names.size) {
            0 -> ""
            1 -> names[0]
            else -> names.dropLast(1).joinToString(", ") +
                " and " + names.last().replaceFirstChar(Char::lowercase)
        }
    }

    /** Rewards unlocked in (from, to]. */
    fun newBetween(from: Int, to: Int): List<Reward> =
        table.filter { it.first in (from + 1)..to }.flatMap { it.second }

    /** Next unlock strictly above [level], or null past the designed range. */
    fun next(level: Int): Pair<Int, List<Reward>>? = table.firstOrNull { it.first > level }

    /** The frames a user has earned up to [level], oldest first. */
    fun framesUpTo(level: Int): List<FrameTier> =
        table.filter { it.first <= level }
            .flatMap { it.second }
            .filterIsInstance<Reward.Frame>()
            .map { it.tier }

    /** The level a frame tier first unlocks at. */
    fun minLevel(tier: FrameTier): Int =
        table.first { (_, rewards) -> rewards.any { it is Reward.Frame && it.tier == tier } }.first

    /** Every profile title earned up to [level]; none before [TITLE_LEVEL]. */
    fun titlesUpTo(level: Int): List<LevelName> =
        if (level < TITLE_LEVEL) emptyList()
        else LevelName.entries.filter { LevelCalculator.levelName(level).ordinal >= it.ordinal }

    /** Locker items unlocked at [level]: frames, titles and extra accents. */
    fun lockerItems(level: Int): Int =
        unlockedAt(level).count {
            // The animated ring and bold share card are not counted, so level 8 counts 0 and level
            // 10 counts 1.
            it is Reward.Frame ||
                it == Reward.Title || it == Reward.ExtraAccents
        }

    /** The short display name a reward gets in the locker's "collected" line. */
    fun collectedName(reward: Reward): String = when (reward) {
        is Reward.Frame -> reward.label
        // This when has no else branch, so a new Reward subtype needs its own branch here.
        Reward.Title -> "Profile titles"
        Reward.ExtraAccents -> "6 new colours"
        Reward.AnimatedRing -> "Animated step ring"
        Reward.BoldShareCard -> "Bold share card"
    }

    /** The collected names of the rewards at [levels], joined with " · ",
        or null when none of them carried a reward. */
    fun collectedLine(levels: List<Int>): String? =
        levels.flatMap { unlockedAt(it) }.takeIf { it.isNotEmpty() }
            ?.joinToString(" · ") { collectedName(it) }

    /** The second line of a level notification: the rewards collected at
        [levels], or the level's name when there are none. */
    fun notificationLine(level: Int, levels: List<Int>): String {
        // Rewards from every given level are merged, so a jump over several unlock levels names
        // them all in one line.
        val rewards = levels.flatMap { unlockedAt(it) }
        return if (rewards.isEmpty()) {
            "Level $level · ${LevelCalculator.levelName(level).label}"
        } else {
            "Level $level · ${rewards.joinToString(", ") { collectedName(it) }} collected"
        }
    }
}
