/*
 * Defines the achievement catalog as 22 fixed entries with ids 1 to 22, each tagged with one of
 * the five category labels below, plus two lookups derived from it. byId indexes the list by id
 * and has to stay declared after all, because object properties initialize top to bottom and all
 * would still be null when associateBy ran. AchievementEvaluator.unlock reads byId with getValue,
 * so every id it may unlock must exist in all or that call throws. conditions maps only ids 1 to
 * 14 to an unlock condition, and only SessionThreshold carries a target, such as 5000.0 meters for
 * id 9.
 */
package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.data.Achievement

/** The achievement catalog, its categories and unlock conditions. */
object AchievementDefinitions {
    /**
     * Used by ids 1 to 4, so a category does not match one kind of condition: entries 1 and 2 use
     * Count, entry 3 uses StreakLength and entry 4 uses Binary. The label is a plain string copied
     * into each entry's category field, so any change here reaches all four entries at once.
     */
    const val CATEGORY_WORKOUTS = "Workouts"
    /**
     * Used by ids 5 to 7; id 6 is the only entry measured in steps, with a SessionThreshold target
     * of 10_000.0, and its description counts reaching exactly 10,000 steps as earning it.
     */
    const val CATEGORY_INDOOR_CARDIO = "Indoor Cardio"
    /**
     * Used by ids 8 to 11, whose distances are in meters: the 5K entry's target is 5000.0, and the
     * 100km total of id 10 would be 100,000 meters, though its LifetimeCumulative condition holds
     * no number itself.
     */
    const val CATEGORY_OUTDOOR_CARDIO = "Outdoor Cardio"
    /**
     * Used by ids 12 to 14, which share the same StreakLength data object, so their 3, 7 and 30
     * day lengths appear only in the titles and descriptions, not in the condition.
     */
    const val CATEGORY_STREAKS = "Streaks"
    /**
     * Used by the eight ids 15 to 22, none of which has a key in conditions, so a lookup there
     * returns null for every Friends entry.
     */
    const val CATEGORY_FRIENDS = "Friends"

    /** The full catalog. */
    val all: List<Achievement> = listOf(
        Achievement(
            id = 1,
            title = "First Workout Logged",
            description = "Log your first workout session.",
            category = CATEGORY_WORKOUTS,
        ),
        Achievement(
            id = 2,
            title = "10 Workouts Logged",
            description = "Log a total of 10 workout sessions.",
            category = CATEGORY_WORKOUTS,
        ),
        Achievement(
            id = 3,
            title = "3-Day Workout Streak",
            description = "Log a workout on 3 consecutive days.",
            category = CATEGORY_WORKOUTS,
        ),
        Achievement(
            id = 4,
            title = "New Personal Record",
            description = "Beat your previous best weight on any exercise.",
            category = CATEGORY_WORKOUTS,
        ),
        Achievement(
            id = 5,
            title = "First Indoor Session",
            description = "Complete your first indoor cardio session.",
            category = CATEGORY_INDOOR_CARDIO,
        ),
        Achievement(
            id = 6,
            title = "10,000 Steps in a Single Session",
            description = "Take 10,000 or more steps in one cardio session.",
            category = CATEGORY_INDOOR_CARDIO,
        ),
        Achievement(
            id = 7,
            title = "3-Day Cardio Streak",
            description = "Log a cardio session on 3 consecutive days.",
            category = CATEGORY_INDOOR_CARDIO,
        ),
        Achievement(
            id = 8,
            title = "First Outdoor Run",
            description = "Run during an outdoor session.",
            category = CATEGORY_OUTDOOR_CARDIO,
        ),
        Achievement(
            id = 9,
            title = "5K in a Single Session",
            description = "Cover 5 kilometers or more in one outdoor session.",
            category = CATEGORY_OUTDOOR_CARDIO,
        ),
        Achievement(
            id = 10,
            title = "100km Total Lifetime Distance",
            description = "Reach 100km of total outdoor distance.",
            category = CATEGORY_OUTDOOR_CARDIO,
        ),
        Achievement(
            id = 11,
            title = "New Pace PR",
            description = "Beat your previous best outdoor pace.",
            category = CATEGORY_OUTDOOR_CARDIO,
        ),
        Achievement(
            id = 12,
            title = "3-Day Streak",
            description = "Meet your daily streak goals 3 days in a row.",
            category = CATEGORY_STREAKS,
        ),
        Achievement(
            id = 13,
            title = "7-Day Streak",
            description = "Meet your daily streak goals 7 days in a row.",
            category = CATEGORY_STREAKS,
        ),
        Achievement(
            id = 14,
            title = "30-Day Streak",
            description = "Meet your daily streak goals 30 days in a row.",
            category = CATEGORY_STREAKS,
        ),
        Achievement(
            id = 15,
            title = "First Friend",
            description = "Add your first friend.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 16,
            title = "Crew of Five",
            description = "Have 5 friends at the same time.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 17,
            title = "Top of the Day",
            description = "Finish a day 1st among your friends.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 18,
            title = "Week Champion",
            description = "Win a week among your friends.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 19,
            title = "Comeback",
            description = "Win a week after finishing last the week before.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 20,
            title = "Month Champion",
            description = "Win a month among your friends.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 21,
            title = "Hat-trick",
            description = "Win 3 weeks in a row.",
            category = CATEGORY_FRIENDS,
        ),
        Achievement(
            id = 22,
            title = "Ten Crowns",
            description = "Win 10 weeks in total.",
            category = CATEGORY_FRIENDS,
        ),
    )

    /** Catalog entries keyed by id. */
    val byId: Map<Long, Achievement> = all.associateBy { it.id }

    /** Unlock condition per catalog id. */
    val conditions: Map<Long, AchievementCondition> = mapOf(
        // Workouts
        1L to AchievementCondition.Count,                                            // First Workout Logged
        2L to AchievementCondition.Count,                                            // 10 Workouts Logged
        3L to AchievementCondition.StreakLength,                                     // 3-Day Workout Streak
        4L to AchievementCondition.Binary,                                           // New Personal Record
        // Indoor Cardio
        5L to AchievementCondition.Count,                                            // First Indoor Session
        6L to AchievementCondition.SessionThreshold(SessionMetric.STEPS, 10_000.0),  // 10,000 Steps in a Single Session
        7L to AchievementCondition.StreakLength,                                     // 3-Day Cardio Streak
        // Outdoor Cardio
        8L to AchievementCondition.Count,                                            // First Outdoor Run
        9L to AchievementCondition.SessionThreshold(SessionMetric.OUTDOOR_DISTANCE_METERS, 5000.0), // 5K in a Single Session
        10L to AchievementCondition.LifetimeCumulative,                              // 100km Total Lifetime Distance
        11L to AchievementCondition.Binary,                                          // New Pace PR
        // Streaks
        12L to AchievementCondition.StreakLength,                                    // 3-Day Streak
        13L to AchievementCondition.StreakLength,                                    // 7-Day Streak
        14L to AchievementCondition.StreakLength,                                    // 30-Day Streak
    )
}
