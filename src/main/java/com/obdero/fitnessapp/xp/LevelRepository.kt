package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.levels.FrameTier
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads the XP ledger, exposes live level state, and persists progress flags.
 * Progress writes go through a mutex so read-modify-write is atomic.
 */
class LevelRepository(private val xpDao: XpDao) {

    private val lock = Mutex()

    fun observe(): Flow<LevelStatus> =
        combine(xpDao.observeTotal(), xpDao.observeProgress()) { xp, p ->
            LevelStatus(xp, p ?: ProgressState())
        }

    fun observeSessionAward(syncId: String): Flow<XpEvent?> = xpDao.observeSessionAward(syncId)

    /** Award events logged on one local calendar day. */
    fun observeDay(date: LocalDate): Flow<List<XpEvent>> = xpDao.observeOn(date)

    /** A one-shot snapshot. */
    suspend fun current(): LevelStatus =
        LevelStatus(xpDao.total(), xpDao.progress() ?: ProgressState())

    /**
     * A missing row starts from defaults, so the first update creates it.
     */
    private suspend fun update(change: (ProgressState) -> ProgressState): Unit = lock.withLock {
        val current = xpDao.progress() ?: ProgressState()
        xpDao.upsertProgress(change(current).copy(updatedAt = System.currentTimeMillis()))
    }

    /**
     * Collect every milestone the level has reached and persist the updated progress.
     * Returns the newly-collected levels. XP is never touched.
     */
    suspend fun collectRewards(): List<Int> = lock.withLock {
        // With no stored progress row, nothing is collected or written, unlike the other writers,
        // which start from a default ProgressState.
        val current = xpDao.progress() ?: return@withLock emptyList()
        val result = RewardCollector.collect(LevelStatus(xpDao.total(), current))
        // Skips the write when nothing was collected, so updatedAt stays unchanged.
        if (result.collected.isNotEmpty()) {
            xpDao.upsertProgress(result.progress.copy(updatedAt = System.currentTimeMillis()))
        }
        result.collected
    }

    /** Record that the level-up celebration for [level] has been shown. */
    suspend fun celebrated(level: Int) = update {
        // Both levels only rise: celebrating 3 when 5 is stored keeps 5. Claimed levels are merged
        // into the celebrated set, stored sorted and comma-joined.
        it.copy(
            lastCelebratedLevel = maxOf(it.lastCelebratedLevel, level),
            highestLevel = maxOf(it.highestLevel, level),
            celebratedRewardLevels = (LevelStatus.levelSet(it.celebratedRewardLevels) + LevelStatus.levelSet(it.claimedLevels))
                .sorted().joinToString(","),
        )
    }

    /** Mark unlocked rewards as seen. */
    suspend fun lockerSeen(levels: Collection<Int>) {
        // An empty set writes nothing and leaves updatedAt alone.
        if (levels.isEmpty()) return
        update {
            it.copy(lockerSeenLevels = (LevelStatus.levelSet(it.lockerSeenLevels) + levels).sorted().joinToString(","))
        }
    }

    /** Raise the stored high-water mark when [level] exceeds it. */
    suspend fun noteLevel(level: Int) {
        // Returns without writing when no progress row exists yet, so this never creates the row.
        if (level > (xpDao.progress()?.highestLevel ?: return)) update {
            it.copy(highestLevel = level)
        }
    }

    /** Mark the intro as seen. */
    suspend fun backfillIntroSeen() = update { it.copy(backfillIntroSeen = true) }

    /**
     * Passing null clears the frame but still marks frameChosen true.
     */
    suspend fun equipFrame(tier: FrameTier?) = update { it.copy(frame = tier?.name, frameChosenByUser = true) }
    suspend fun chooseTitle(title: String?) = update { it.copy(title = title) }
    suspend fun setAnimatedRing(on: Boolean) = update { it.copy(animatedRing = on) }
}
