package com.obdero.fitnessapp.achievement

/**
 * Unlock condition for a catalog achievement.
 *
 * - [Count] — a number of qualifying sessions.
 * - [SessionThreshold] — one session's [SessionThreshold.metric] reaching
 *   [SessionThreshold.target].
 * - [StreakLength] — a run of consecutive days.
 * - [LifetimeCumulative] — a lifetime total crossing a threshold.
 * - [Binary] — a personal record with no fixed target.
 */
sealed interface AchievementCondition {
    /**
     * Count carries no number. Ids 1, 2, 5 and 8 all map to this one object, so the count
     * separating "first" from "10" is not held here.
     */
    data object Count : AchievementCondition
    /**
     * target is in the metric's own unit, such as 10_000.0 steps or 5000.0 meters for the 5K
     * badge.
     */
    data class SessionThreshold(val metric: SessionMetric, val target: Double) : AchievementCondition
    /**
     * Like Count, StreakLength has no length. Ids 3, 7, 12, 13 and 14 share it, so 3, 7 and 30
     * days are not held here.
     */
    data object StreakLength : AchievementCondition
    data object LifetimeCumulative : AchievementCondition
    data object Binary : AchievementCondition
}
