package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.AchievementDao
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.DailyGoalDao
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Grants XP at most once per type and source. A source counts as rewarded under its own type key
 * or under a "BACKFILL" event whose sourceId is "<type name>|<sourceId>". For example, sourceId
 * "42" is matched by the backfill key "<name>|42".
 */
class XpAwarder(
    private val xpDao: XpDao,
    private val goalDao: DailyGoalDao,
    private val cardioDao: CardioDao,
    private val workoutDao: WorkoutDao,
    private val achievementDao: AchievementDao,
    private val syncDao: SyncDao,
    private val activityTotals: ActivityTotalsRepository,
    private val checker: DailyGoalChecker,
) {
    private val mutex = Mutex()

    /** All-time XP total. */
    fun observeTotal(): Flow<Int> = xpDao.observeTotal()

    /** Current XP progress state. */
    fun observeProgress(): Flow<ProgressState?> = xpDao.observeProgress()

    /**
     * Records an XP award for [type]/[sourceId]. Returns true if XP was actually
     * granted (i.e. this source had not been rewarded before).
     */
    private suspend fun award(
        type: XpType,
        sourceId: String,
        amount: Int,
        date: LocalDate = LocalDate.now(),
    ): Boolean {
        // A backfill event keyed as "TYPE|sourceId" may already cover this source.
        if (xpDao.exists("BACKFILL", "${type.name}|$sourceId")) return false
        val inserted = xpDao.insert(
            XpEvent(
                type = type.name,
                sourceId = sourceId,
                amount = amount,
                localDate = date,
                createdAt = System.currentTimeMillis(),
            ),
        )
        // A -1L row id means no row was added, so a source already recorded reports false instead
        // of counting twice.
        return inserted != -1L
    }

    /** True if [type]/[sourceId] has already been rewarded (under either key). */
    private suspend fun awarded(type: XpType, sourceId: String): Boolean =
        xpDao.exists(type.name, sourceId) || xpDao.exists("BACKFILL", "${type.name}|$sourceId")

    /**
     * Recompute and record every XP amount for "today" that depends on current data.
     * Skips entirely until the historical backfill has completed.
     */
    suspend fun syncToday() {
        mutex.withLock {
            val progress = xpDao.progress()
            // Returning inside withLock leaves syncToday and still releases the mutex.
            if (progress == null || !progress.backfillDone) return // backfill not finished yet

            val today = LocalDate.now()
            // ISO-8601 form, matching the date suffix in sources.
            val dateStr = today.toString()
            val todayStart = GoalDateUtils.startOfDay()

            // 1) Step goal.
            val threshold = checker.stepGoalOn(today)
            // A threshold of zero or less means no step goal applies today.
            if (threshold > 0) {
                val totals = activityTotals.current()
                if (totals.stepsOn(today) >= threshold) {
                    award(XpType.STEP_GOAL, dateStr, XpRules.STEP_GOAL_XP)
                }
            }

            // 2) Other goals — awarded or revoked. Source = "<syncId>|<date>"; a
            //    currently-complete goal gets a positive award; one previously
            //    credited but no longer complete gets an offsetting negative award.
            val completedIds = goalDao.completedOtherFixedGoals(todayStart)
                .map { it.syncId }.toSet()
            // Today's entries for each goal, including suffixed ones after the date, are summed
            // so a goal can be credited and revoked again as its state changes.
            // Keyed by the syncId recovered from the "<syncId>|<date>" source.
            val logged = xpDao.ofType("OTHER_GOAL").filter {
                it.sourceId.substringAfter('|').substringBefore(':') == dateStr
            }.groupBy { it.sourceId.substringBefore('|') }
            for (id in completedIds + logged.keys) {
                val events = logged[id].orEmpty()
                val net = events.sumOf { it.amount }
                val source = when (events.size) {
                    0 -> "$id|$dateStr"
                    1 -> "$id|$dateStr:revoked"
                    else -> "$id|$dateStr:${events.size}"
                }
                if (id in completedIds && net <= 0) {
                    award(XpType.OTHER_GOAL, source, XpRules.OTHER_GOAL_XP)
                } else if (id !in completedIds && net > 0) {
                    award(XpType.OTHER_GOAL, source, -net)
                }
            }

            // 3) Sessions.
            syncSessions(today)

            // 4) Achievements — sourced by id.
            val unlocked = achievementDao.getUnlockedIds()
            for (id in unlocked) {
                award(XpType.ACHIEVEMENT, id.toString(), AchievementRarity.xp(id))
            }
        }
    }

    /**
     * Sessions: a session not yet awarded earns its XP, capped by what was already
     * earned from sessions today. If an awarded session is now worth LESS than what it
     * has earned, the difference is reversed. A session whose sync rows are gone has
     * its remaining XP reversed.
     */
    private suspend fun syncSessions(today: LocalDate) {
        // Only sessions on/after the BACKFILL boundary count.
        val progress = xpDao.progress()
        val from = progress?.backfillFromDay?.let { LocalDate.ofEpochDay(it) } ?: today
        val fromMs = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        data class S(val id: String, val dateMs: Long, val sec: Int)
        // Cardio counts active seconds, while workouts count total duration.
        val all = (cardioDao.getAllCardioSessions().map { S(it.syncId, it.date, it.activeSec) } +
            workoutDao.getAllSessions().map { S(it.syncId, it.date, it.durationSec) })
            .filter { it.dateMs >= fromMs }
            .sortedBy { it.dateMs }   // oldest first

        for (s in all) {
            if (awarded(XpType.SESSION, s.id)) {
                val had = xpDao.sessionTotal(s.id)
                // Recompute with the current length; if it is now worth less than
                // what it has earned, reverse the difference.
                val desired = XpRules.sessionXp(s.sec)
                if (desired < had) {
                    // This is always negative here. For example, desired 30 and had 50 gives -20.
                    val grow = desired - had
                    award(XpType.SESSION, "${s.id}:edit:${s.sec / 60}", grow)
                }
            } else {
                // The cap reads today's SESSION sum on each pass, so awards made earlier in this
                // loop count against it.
                award(XpType.SESSION, s.id, XpRules.capSession(XpRules.sessionXp(s.sec), xpDao.sumOn("SESSION", today)))
            }
        }

        // Reverse XP for sessions whose sync rows no longer exist. Only original
        // awards (no ':' in the key) with a positive amount are checked; the
        // session's remaining total is reversed when it is above zero.
        xpDao.ofType("SESSION").forEach { e ->
            val src = e.sourceId
            // Keys with ':' are edit or deletion adjustments.
            if (!src.contains(':') &&           // original award only
                e.amount > 0 &&
                syncDao.cardio(src) == null &&  // no cardio sync row
                syncDao.workout(src) == null) { // no workout sync row
                val remaining = xpDao.sessionTotal(src)
                // The reversal brings this source's total to zero, so later runs find nothing
                // remaining. Its key contains ':', so it is never checked as an original.
                if (remaining > 0) award(XpType.SESSION, "$src:deleted", -remaining)
            }
        }
    }

    // ── Streak ──────────────────────────────────────────────────────────────
    // Awards streak-day XP for the given date, only once the progress backfill is done.
    suspend fun onStreakDay(date: LocalDate, length: Int) {
        // The lock spans the progress read and the award, so another call on this awarder can't
        // interleave between check and write.
        mutex.withLock {
            val state = xpDao.progress()
            // A missing progress row counts as backfill not done, so nothing is awarded.
            if (state != null && state.backfillDone) {
                award(XpType.STREAK_DAY, date.toString(), XpRules.streakXp(length), date)
            }
        }
    }

    // ── Query ────────────────────────────────────────────────────────────────
    // XP awarded for a single logged session, or null if none was awarded.
    suspend fun sessionXp(syncId: String): Int? =
        if (awarded(XpType.SESSION, syncId)) xpDao.sessionTotal(syncId) else null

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
                backfill(XpType.STEP_GOAL, day.toString(), XpRules.STEP_GOAL_XP, day)
            }

            goalDao.completedOtherFixedGoals(dayStart).forEach { goal ->
                backfill(XpType.OTHER_GOAL, "${goal.syncId}|$day", XpRules.OTHER_GOAL_XP, day)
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
                backfillFromDay = today.toEpochDay(),
                backfillXp = earned,
                backfillIntroSeen = earned <= 0,
                lastCelebratedLevel = maxOf(state.lastCelebratedLevel, level),
                highestLevel = maxOf(state.highestLevel, level),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    companion object {
        const val BACKFILL_KIND = "BACKFILL"
    }
}
