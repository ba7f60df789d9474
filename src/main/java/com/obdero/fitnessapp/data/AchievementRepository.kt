package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.achievement.AchievementDefinitions
import kotlinx.coroutines.flow.Flow

/**
 * Owns the achievement rows: prepopulation, unlocking and the celebration queue.
 */
class AchievementRepository(private val dao: AchievementDao) {

    fun observeAll(): Flow<List<Achievement>> = dao.observeAll()

    /** Inserts all badge definitions, then refreshes every stored title and description
     *  from the current definitions. */
    suspend fun prepopulateIfNeeded() {
        dao.insertAll(AchievementDefinitions.all)
        // Runs for every definition, not only new ones, so rows that are already stored pick up
        // edited titles and descriptions.
        AchievementDefinitions.all.forEach { dao.updateText(it.id, it.title, it.description) }
    }

    /**
     * Converting to a set drops any repeated ids, so callers can test membership directly.
     */
    suspend fun getUnlockedIds(): Set<Long> = dao.getUnlockedIds().toSet()

    suspend fun getAll(): List<Achievement> = dao.getAll()

    /** Earned-but-never-celebrated badges. */
    suspend fun owedCelebrations(): List<Achievement> = dao.getOwed()

    /** Unlocks [id]. Returns true when the DAO reports at least one updated row. */
    suspend fun unlock(id: Long, at: Long = System.currentTimeMillis()): Boolean =
        dao.unlock(id, at) > 0

    /** Mark an achievement as seen at [at]. */
    suspend fun markSeen(id: Long, at: Long = System.currentTimeMillis()) {
        dao.markSeen(id, at)
    }
}
