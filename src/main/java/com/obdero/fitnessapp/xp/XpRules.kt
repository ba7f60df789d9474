package com.obdero.fitnessapp.xp

/**
 * Pure XP arithmetic.
 */
object XpRules {
    const val SESSION_BLOCK_MINUTES = 10
    const val SESSION_XP_PER_BLOCK = 10
    /**
     * Also summed into dailyMax, so changing it moves the daily ceiling.
     */
    const val SESSION_DAILY_CAP = 60
    const val STEP_GOAL_XP = 50
    const val OTHER_GOAL_XP = 20
    const val STREAK_XP_PER_DAY = 10
    /**
     * Reached at a seven-day streak (10 × 7 = 70); longer streaks earn no more.
     */
    const val STREAK_DAILY_CAP = 70

    /** Base (uncapped) session XP before the daily cap is applied. */
    fun sessionXp(movingSec: Int): Int =
        (movingSec / 60 / SESSION_BLOCK_MINUTES) * SESSION_XP_PER_BLOCK

    /**
     * Limits a session's XP to what is left of the daily session cap after
     * [alreadyToday] XP has been granted; never negative.
     */
    fun capSession(earned: Int, alreadyToday: Int): Int {
        // Coerced so a total at or over the cap leaves 0, not a negative limit; 40 already granted
        // leaves 20.
        val remaining = (SESSION_DAILY_CAP - alreadyToday).coerceAtLeast(0)
        return minOf(earned, remaining)
    }

    /** Streak-day XP: 10 per day of streak length, clamped to 0..70. */
    fun streakXp(length: Int): Int = (STREAK_XP_PER_DAY * length).coerceIn(0, STREAK_DAILY_CAP)

    /**
     * The daily ceiling: step goal + all other goals + the session cap + max streak-day XP.
     */
    fun dailyMax(otherGoals: Int): Int =
        STEP_GOAL_XP + OTHER_GOAL_XP * otherGoals + SESSION_DAILY_CAP + STREAK_DAILY_CAP

    /** Sum of the amounts, clamped so it is never negative. */
    fun total(amounts: Iterable<Int>): Int = maxOf(0, amounts.sum())
}
