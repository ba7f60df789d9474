/*
 * Long constants that name each achievement, grouped by kind. They serve as map keys in
 * AchievementProgressCalculator's progress map. Values run from 1 through 22 with no gaps or
 * repeats. Each group continues the numbering where the previous group stopped.
 */
package com.obdero.fitnessapp.achievement

/** Stable IDs for each achievement. */
object AchievementIds {

    // ── Lifetime firsts and milestones ──
    const val FIRST_WORKOUT            = 1L
    const val TEN_WORKOUTS             = 2L
    const val THREE_DAY_WORKOUT_STREAK = 3L
    const val NEW_PERSONAL_RECORD      = 4L
    const val FIRST_INDOOR_SESSION     = 5L
    const val TEN_THOUSAND_STEPS       = 6L
    const val THREE_DAY_CARDIO_STREAK  = 7L
    const val FIRST_OUTDOOR_RUN        = 8L
    const val FIVE_K_SINGLE_SESSION    = 9L
    const val HUNDRED_KM_LIFETIME      = 10L
    const val NEW_PACE_PR              = 11L

    // ── Daily-goal streaks ──
    const val STREAK_3_DAY  = 12L
    const val STREAK_7_DAY  = 13L
    const val STREAK_30_DAY = 14L

    // ── Social ──
    const val FRIENDS_FIRST   = 15L
    const val FRIENDS_FIVE    = 16L
    const val DAY_LEADER      = 17L

    // ── Crown tiers ──
    const val WEEK_CHAMPION  = 18L
    const val COMEBACK       = 19L
    const val MONTH_CHAMPION = 20L
    const val HAT_TRICK      = 21L
    const val TEN_CROWNS     = 22L
}
