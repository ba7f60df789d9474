package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.AchievementDao
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.DailyGoalDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class XpAwarder(
    private val xpDao: XpDao,
    private val goalDao: DailyGoalDao,
    private val cardioDao: CardioDao,
    private val workoutDao: WorkoutDao,
    private val achievementDao: AchievementDao,
    private val activityTotals: ActivityTotalsRepository,
    private val checker: DailyGoalChecker,
) {

    /**
     * Serialises backfills so two concurrent callers can't both read backfillDone as false and
     * replay the history twice.
     */
    private val mutex = Mutex()

    /** Inserts an entry; reports whether it was new so `earned` only counts real gains. */
    private suspend fun award(
        type: XpType,
        sourceId: String,
        amount: Int,
        date: LocalDate,
    ): Boolean {
        // A capped session can come out as 0; no row is written for it.
        if (amount <= 0) return false
        // A -1 row id means nothing was inserted, so a replayed source adds nothing to earned.
        return xpDao.insert(
            XpEntry(
                type = type.name,
                sourceId = sourceId,
                xpAmount = amount,
                grantedOn = date.toEpochDay(),
                createdAt = System.currentTimeMillis(),
            ),
        ) != -1L
    }

    /**
     * Replays past activity once to grant XP for it; skipped once
     * `backfillDone` is set in the stored progress.
     */
    suspend fun backfillOnce(): Unit = mutex.withLock {
        val state = xpDao.progress() ?: ProgressState()
        if (state.backfillDone) return@withLock

        fun dayOf(millis: Long): LocalDate =
            Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

        val today = LocalDate.now()
        val totals = activityTotals.current()
        val zone = ZoneId.systemDefault()
        var earned = 0

        val cardio = cardioDao.getAllCardioSessions()
        val workouts = workoutDao.getAllSessions()

        suspend fun backfill(type: XpType, sourceId: String, amount: Int, date: LocalDate) {
            if (award(type, sourceId, amount, date)) earned += amount
        }

        // Merges every source of activity into one sorted, de-duplicated set of days. Today is
        // left out because it is still in progress.
        val days = (totals.activeDays +
            goalDao.completionDays().map { dayOf(it) } +
            cardio.map { dayOf(it.date) } +
            workouts.map { dayOf(it.date) })
            .filter { it < today }
            .toSortedSet()

        // ── Per day: step goal, daily goal completions, session XP, streak ──
        var streak = 0
        var yesterday: LocalDate? = null

        days.forEach { day ->
            val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
            // Takes the next day's start rather than adding 24 hours, so 23- and 25-hour days are
            // covered; until leaves that instant out.
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

            val stepGoal = checker.stepGoalOn(day)
            // A step goal of 0 or less counts as no goal and is never met.
            val goalMet = stepGoal > 0 && totals.stepsOn(day) >= stepGoal
            if (goalMet) {
                backfill(XpType.STEP_GOAL, day.toString(), 50, day)
            }

            goalDao.completedOtherFixedGoals(dayStart).forEach { goal ->
                backfill(XpType.OTHER_GOAL, "${goal.syncId}|$day", 20, day)
            }

            val daySessions = buildList {
                cardio.filter { it.date in dayStart until dayEnd }
                    .forEach { add(it.syncId to it.activeSec) }
                workouts.filter { it.date in dayStart until dayEnd }
                    .forEach { add(it.syncId to it.durationSec) }
            }
            // Session XP is capped per day.
            var dayXp = 0
            daySessions.forEach { (sourceId, activeSec) ->
                val capped = XpRules.capSession(XpRules.sessionXp(activeSec), dayXp)
                dayXp += capped
                backfill(XpType.SESSION, sourceId, capped, day)
            }

            // The streak grows on consecutive days that met the step goal.
            if (goalMet) {
                // Continues only if the previous goal-met day was exactly yesterday; gaps and
                // missed days restart at 1.
                streak = if (yesterday == day.minusDays(1)) streak + 1 else 1
                backfill(XpType.STREAK_DAY, day.toString(), XpRules.streakXp(streak), day)
                yesterday = day
            } else {
                streak = 0
            }
        }

        // ── Achievement rewards ────────────────────────────────────────────
        achievementDao.getUnlockedIds().forEach { id ->
            backfill(XpType.ACHIEVEMENT, id.toString(), AchievementRarity.xp(id), today)
        }

        // Mark the current level as already celebrated.
        val level = LevelCalculator.level(xpDao.total())
        // Levels only ever go up, so a level reached by backfilled XP isn't celebrated again.
        xpDao.upsertProgress(
            state.copy(
                backfillDone = true,
                graceDay = today.toEpochDay(),
                graceUsed = earned,
                graceAnchored = earned <= 0,
                lastCelebratedLevel = maxOf(state.lastCelebratedLevel, level),
                highestLevel = maxOf(state.highestLevel, level),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

}
