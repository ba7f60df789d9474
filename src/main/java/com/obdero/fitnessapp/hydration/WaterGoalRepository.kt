package com.obdero.fitnessapp.hydration

import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.StreakDayDao
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.data.UserProfileDao
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.steps.StepDates
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Resolves the water goal and drives the smart / manual / suggestion-changed
 * logic. The stored `dailyWaterGoalMl` is the base goal; the exercise add-on
 * for the day is computed live on top of it.
 */
class WaterGoalRepository(
    private val profileDao: UserProfileDao,
    private val cardioDao: CardioDao,
    private val workoutDao: WorkoutDao,
    private val snapshots: StreakDayDao? = null,
) {

    /**
     * The water base recorded in the latest goal snapshot up to the day of
     * [dayStart], or null when there is no snapshot store, no snapshot before
     * that day, or no snapshot up to it.
     */
    private suspend fun lockedBase(dayStart: Long): Int? {
        val dao = snapshots ?: return null
        val date = StepDates.of(dayStart)
        // Days before recording started stay live instead of using a snapshot.
        if (dao.anySnapshotBefore(date) == null) return null
        return dao.latestSnapshotUpTo(date)?.waterMl
    }

    /** Live state for the current day, recomputed whenever profile, logs or snapshots change. */
    fun observe(): Flow<WaterGoalState> {
        // Re-checks the start of the current day every minute.
        val daily = flow {
            while (true) {
                emit(GoalDateUtils.startOfDay())
                // With distinctUntilChanged below, only a new start of day passes on, so a day
                // change is picked up within about a minute.
                delay(60_000L)
            }
        }.distinctUntilChanged()
        // flatMapLatest cancels the previous day's snapshot and log collectors when the day
        // changes, so a stale day can't emit after rollover.
        return daily.flatMapLatest { dayStart ->
            val snapshot = snapshots?.let { dao ->
                dao.observeSnapshotUpTo(StepDates.of(dayStart))
                    .map { lockedBase(dayStart) }
            } ?: flowOf(null)
            combine(
                profileDao.observe(),
                cardioDao.observeCardioSessions(),
                workoutDao.observeSessions(),
                snapshot,
            ) { profile, cardio, strength, locked ->
                state(profile, sessionMinutes(dayStart, cardio, strength), locked)
            }
        }.distinctUntilChanged()
    }

    /** One-shot state for the given day. */
    suspend fun current(dayStart: Long = GoalDateUtils.startOfDay()): WaterGoalState {
        val profile = profileDao.get()
        val cardio = cardioDao.getAllCardioSessions()
        val strength = workoutDao.getAllSessions()
        return state(profile, sessionMinutes(dayStart, cardio, strength), lockedBase(dayStart))
    }

    /** The day's goal including its exercise add-on. */
    suspend fun goalForDay(dayStart: Long): Int = current(dayStart).todayMl

    /**
     * Brings the stored goal in line with the current suggestion.
     */
    suspend fun reconcile() {
        val profile = profileDao.get() ?: return
        val suggestion = suggestionFor(profile) ?: return

        // Following suggestions: move the stored goal to the current suggestion.
        if (profile.waterGoalSuggested && profile.dailyWaterGoalMl != suggestion.baseMl) {
            // The seen value moves as well, so a later switch to a custom goal starts from the
            // suggestion shown now.
            profileDao.upsert(profile.copy(dailyWaterGoalMl = suggestion.baseMl, waterSuggestionSeenMl = suggestion.baseMl))
            return
        }
        // Custom goal with no suggestion seen yet: remember the current one so
        // later changes can be flagged.
        if (!profile.waterGoalSuggested && profile.waterSuggestionSeenMl == 0) {
            profileDao.upsert(profile.copy(waterSuggestionSeenMl = suggestion.baseMl))
        }
    }

    /** Confirmation action: adopt the suggestion and follow future changes. */
    suspend fun useSuggestion() {
        val profile = profileDao.get() ?: return
        val suggestion = suggestionFor(profile) ?: return
        profileDao.upsert(
            profile.copy(
                dailyWaterGoalMl = suggestion.baseMl,
                waterGoalSuggested = true,
                waterSuggestionSeenMl = suggestion.baseMl,
                waterGoalNotice = false,

            ),
        )
    }

    /** Manual edit: lock the goal; suggestions stop applying until chosen. */
    suspend fun setManual(ml: Int) {
        val profile = profileDao.get() ?: return
        // Unlike the other actions, a missing suggestion does not stop the edit; the previous seen
        // value is kept.
        val suggestion = suggestionFor(profile)
        profileDao.upsert(
            profile.copy(
                dailyWaterGoalMl = ml,
                waterGoalSuggested = false,
                waterSuggestionSeenMl = suggestion?.baseMl ?: profile.waterSuggestionSeenMl,
                waterGoalNotice = false,

            ),
        )
    }

    /** "Keep my goal": keep the custom value and silence this suggestion once. */
    suspend fun keepMine() {
        val profile = profileDao.get() ?: return
        val suggestion = suggestionFor(profile) ?: return
        profileDao.upsert(profile.copy(waterSuggestionSeenMl = suggestion.baseMl))
    }

    /** Dismiss the one-off auto-switch notice card. */
    suspend fun dismissNotice() {
        val profile = profileDao.get() ?: return
        // Skips the write when the notice is already off.
        if (!profile.waterGoalNotice) return
        profileDao.upsert(profile.copy(waterGoalNotice = false))
    }

    companion object {
        /** Minutes credited to a strength session that has no recorded duration. */
        const val STRENGTH_MINUTES = 30

        fun suggestionFor(profile: UserProfile, sessionMinutes: Int = 0): WaterGoal? =
            WaterGoalCalculator.suggest(
                WaterGoalInput(
                    weightKg = profile.weightKg,
                    heightCm = profile.heightCm,
                    sex = sex(profile),
                    pregnant = profile.pregnant,
                    breastfeeding = profile.breastfeeding,
                    sessionMinutesToday = sessionMinutes,
                ),
            )

        /** Total session minutes of the day = cardio logged + strength sessions,
         *  each counting its recorded duration or STRENGTH_MINUTES without one. */
        fun sessionMinutes(
            dayStart: Long,
            cardio: List<CardioSession>,
            workouts: List<WorkoutSession>,
        ): Int {
            val dayEnd = GoalDateUtils.addDays(dayStart, 1)
            // The range excludes dayEnd, so a session stamped exactly at the next start of day
            // counts for that next day.
            val cardioMin = cardio
                .filter { it.date in dayStart until dayEnd }
                .sumOf { it.durationSec } / 60
            val strengthMin = workouts
                .filter { it.date in dayStart until dayEnd }
                .sumOf { if (it.durationSec > 0) it.durationSec / 60 else STRENGTH_MINUTES }
            return cardioMin + strengthMin
        }

        /**
         * Any other value, including null, yields no sex.
         */
        fun sex(profile: UserProfile?): Sex? = when (profile?.sex) {
            "female" -> Sex.FEMALE
            "male" -> Sex.MALE
            else -> null
        }

        fun state(
            profile: UserProfile?,
            sessionMinutes: Int,
            lockedBaseMl: Int? = null,
        ): WaterGoalState {
            // A day with a locked snapshot keeps that day's baseline; otherwise
            // the goal is the stored value, falling back to a placeholder.
            val base = lockedBaseMl
                ?.takeIf { it > 0 }
                ?: profile?.dailyWaterGoalMl?.takeIf { it > 0 }
                ?: UserProfileDefaults.DEFAULT_WATER_GOAL_ML
            val suggestion = profile?.let { suggestionFor(it, sessionMinutes) }
            val today = WaterGoalCalculator.withWorkout(base, sessionMinutes)
            // Switched needs both the notice flag and suggestion following; SuggestionChanged
            // needs a custom goal whose recorded suggestion is above 0 and differs.
            val notice = when {
                profile == null || suggestion == null -> null
                profile.waterGoalNotice && profile.waterGoalSuggested ->
                    WaterNotice.Switched(suggestion.baseMl)
                !profile.waterGoalSuggested && profile.waterSuggestionSeenMl > 0 &&
                    suggestion.baseMl != profile.waterSuggestionSeenMl ->
                    WaterNotice.SuggestionChanged(suggestion.baseMl)
                else -> null
            }
            return WaterGoalState(
                baseMl = base,
                todayMl = today,
                workoutExtraMl = (today - base).coerceAtLeast(0),
                suggestion = suggestion,
                followsSuggestion = profile?.waterGoalSuggested == true,
                notice = notice,
                settingMl = profile?.dailyWaterGoalMl?.takeIf { it > 0 } ?: UserProfileDefaults.DEFAULT_WATER_GOAL_ML,
                lockedToday = lockedBaseMl != null,
            )
        }
    }
}
