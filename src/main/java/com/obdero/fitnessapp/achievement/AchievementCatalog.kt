package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.R

/** Maps each catalog achievement to its badge artwork and its type tag. */
object AchievementCatalog {

    /** The emblem artwork for a rarity. */
    fun emblem(rarity: Rarity): Int = when (rarity) {
        // This when has no else branch, so every Rarity must be listed. Adding a Rarity value
        // stops compilation here until it gets emblem artwork. badge() falls back to these emblems
        // for any id missing from badges, such as an id above 22, so a new catalog entry added
        // without a badges line shows its rarity emblem rather than failing. type() likewise
        // answers ACTIVITY for unknown ids. types and badges are keyed by the same ids, 1 to 22,
        // as AchievementDefinitions.all. Each is a separate map, so a new catalog id needs a line
        // in both to get its own tag and artwork.
        Rarity.COMMON -> R.drawable.emblem_common
        Rarity.RARE -> R.drawable.emblem_rare
        Rarity.EPIC -> R.drawable.emblem_epic
        Rarity.LEGENDARY -> R.drawable.emblem_legendary
    }

    /** Type tag per achievement. */
    private val types: Map<Long, AchievementType> = mapOf(
        1L to AchievementType.STRENGTH,                              // First Workout Logged
        2L to AchievementType.STRENGTH,                              // 10 Workouts Logged
        3L to AchievementType.STREAK,                                // 3-Day Workout Streak
        4L to AchievementType.STRENGTH,                              // New Personal Record
        5L to AchievementType.ACTIVITY,                              // First Indoor Session
        6L to AchievementType.ACTIVITY,                              // 10,000 Steps in a Single Session
        7L to AchievementType.STREAK,                                // 3-Day Cardio Streak
        8L to AchievementType.ACTIVITY,                              // First Outdoor Run
        9L to AchievementType.DISTANCE,                              // 5K in a Single Session
        10L to AchievementType.DISTANCE,                             // 100km Total Lifetime Distance
        11L to AchievementType.ACTIVITY,                             // New Pace PR
        12L to AchievementType.STREAK,                               // 3-Day Streak
        13L to AchievementType.STREAK,                               // 7-Day Streak
        14L to AchievementType.STREAK,                               // 30-Day Streak
        15L to AchievementType.FRIENDS,                              // First Friend
        16L to AchievementType.FRIENDS,                              // Crew of Five
        17L to AchievementType.FRIENDS,                              // Top of the Day
        18L to AchievementType.FRIENDS,                              // Week Champion
        19L to AchievementType.FRIENDS,                              // Comeback
        20L to AchievementType.FRIENDS,                              // Month Champion
        21L to AchievementType.FRIENDS,                              // Hat-trick
        22L to AchievementType.FRIENDS,                              // Ten Crowns
    )

    /** Dedicated badge artwork per achievement. */
    private val badges: Map<Long, Int> = mapOf(
        1L to R.drawable.badge_1,       // First Workout Logged
        2L to R.drawable.badge_2,       // 10 Workouts Logged
        3L to R.drawable.badge_3,       // 3-Day Workout Streak
        4L to R.drawable.badge_4,       // New Personal Record
        5L to R.drawable.badge_5,       // First Indoor Session
        6L to R.drawable.badge_6,       // 10,000 Steps in a Single Session
        7L to R.drawable.badge_7,       // 3-Day Cardio Streak
        8L to R.drawable.badge_8,       // First Outdoor Run
        9L to R.drawable.badge_9,       // 5K in a Single Session
        10L to R.drawable.badge_10,     // 100km Total Lifetime Distance
        11L to R.drawable.badge_11,     // New Pace PR
        12L to R.drawable.badge_12,     // 3-Day Streak
        13L to R.drawable.badge_13,     // 7-Day Streak
        14L to R.drawable.badge_14,     // 30-Day Streak
        15L to R.drawable.badge_15,     // First Friend
        16L to R.drawable.badge_16,     // Crew of Five
        17L to R.drawable.badge_17,     // Top of the Day
        18L to R.drawable.badge_18,     // Week Champion
        19L to R.drawable.badge_19,     // Comeback
        20L to R.drawable.badge_20,     // Month Champion
        21L to R.drawable.badge_21,     // Hat-trick
        22L to R.drawable.badge_22,     // Ten Crowns
    )

    /** Type tag for an achievement, ACTIVITY when unknown. */
    fun type(id: Long): AchievementType =
        types[id] ?: AchievementType.ACTIVITY

    /** Badge for an achievement, falling back to its rarity emblem. */
    fun badge(id: Long): Int =
        badges[id] ?: emblem(AchievementRarity.of(id))
}
