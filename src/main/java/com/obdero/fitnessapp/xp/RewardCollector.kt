package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.ProgressState
import kotlin.math.max

/**
 * Turns a reached-above-collected gap into collected rewards. Pure: takes
 * the current [LevelStatus], returns the progress to write back plus the
 * levels just collected (possibly empty).
 *
 * Only levels up to `rewardLevel` are collected. The newest collected frame
 * is also worn if it is newer than the current one, unless the user has
 * picked a frame themselves.
 */
object RewardCollector {

    data class Result(val progress: ProgressState, val collected: List<Int>)

    @Suppress("CyclomaticComplexMethod")
    fun collect(status: LevelStatus): Result {
        /**
         * This is ascending because the table is ordered by level.
         */
        val due = RewardCatalog.rewardLevelsUpTo(status.rewardLevel)
            .filter { it !in status.collected }
        /**
         * With nothing due, progress is returned as is, and highestLevel is not raised either.
         */
        if (due.isEmpty()) return Result(status.progress, emptyList())

        /**
         * The sorted set drops duplicates and orders the levels before joining, e.g. "3,5,8".
         */
        val all = (status.collected + due).toSortedSet()
        var p = status.progress.copy(
            highestLevel = max(status.progress.highestLevel, status.level),
            claimedLevels = all.joinToString(","),
        )
        if (!p.frameChosenByUser) {
            // Since due is ascending, the last frame found is the one with the highest unlock
            // level.
            val newest = due.flatMap { RewardCatalog.unlockedAt(it) }
                .filterIsInstance<Reward.Frame>()
                .lastOrNull()?.tier
            // With no frame worn this counts as level 0, so any new frame replaces it. minLevel
            // throws for a tier that is not in the table.
            val worn = status.frame?.let(RewardCatalog::minLevel) ?: 0
            if (newest != null && RewardCatalog.minLevel(newest) > worn) {
                p = p.copy(frame = newest.name)
            }
        }
        return Result(p, due)
    }
}
