package com.obdero.fitnessapp.achievement

/**
 * Static rarity per achievement id; unknown ids count as common.
 */
object AchievementRarity {

    /**
     * Entries are grouped by rarity, not by id. Each id must appear once, since mapOf keeps only
     * the last value for a repeated key.
     */
    private val byId: Map<Long, Rarity> = mapOf(
        1L to Rarity.COMMON,      // First Workout
        5L to Rarity.COMMON,      // First Indoor Exercise
        8L to Rarity.COMMON,      // First Run
        2L to Rarity.RARE,        // 10 Workouts
        6L to Rarity.EPIC,        // 10000 Steps
        4L to Rarity.COMMON,      // First Weight Record
        11L to Rarity.COMMON,     // Pace Record
        9L to Rarity.RARE,        // 5K Outdoor Session
        10L to Rarity.EPIC,       // 100K Outdoor Distance
        3L to Rarity.RARE,        // 3 Day Streak
        7L to Rarity.RARE,        // 3 Day Cardio Streak
        12L to Rarity.COMMON,     // 3 Day Step Goal Streak
        13L to Rarity.RARE,       // 7 Day Step Goal Streak
        14L to Rarity.LEGENDARY,  // 30 Day Step Goal Streak
        15L to Rarity.COMMON,
        17L to Rarity.COMMON,
        16L to Rarity.RARE,
        18L to Rarity.RARE,
        19L to Rarity.RARE,
        20L to Rarity.EPIC,
        21L to Rarity.EPIC,
        22L to Rarity.LEGENDARY
    )

    fun of(achievementId: Long): Rarity = byId[achievementId] ?: Rarity.COMMON

    /**
     * XP depends only on rarity, so ids with the same rarity give equal XP.
     */
    fun xp(achievementId: Long): Int = of(achievementId).xp
}
