package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.data.Achievement
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.notifications.FitNotifier

/** Session `type` value for indoor cardio. */
private const val TYPE_INDOOR = "indoor"

/** Session `type` value for outdoor cardio. */
private const val TYPE_OUTDOOR = "outdoor"

/**
 * The award pipeline. After a session finishes ([evaluateSession]) or after the daily-goal streak may
 * have changed ([evaluateStreak]) it gathers [AchievementFacts], hands them to [AchievementRules], and
 * unlocks / notifies anything newly earned.
 *
 * [canUnlock] is the gate for all unlocking; it defaults to always allowing.
 */
class AchievementEvaluator(
    private val workoutDao: WorkoutDao,
    private val cardioDao: CardioDao,
    private val achievementRepository: AchievementRepository,
    private val notifier: FitNotifier,
    private val proximityNudger: ProximityNudger,
    private val canUnlock: suspend () -> Boolean = { true }
) {

    /**
     * End-of-session evaluation; safe to call after any session (workout or cardio).
     */
    suspend fun evaluateSession(sessionType: AchievementSessionType, sessionId: Long) {
        // The gate is checked before any database reads.
        if (!canUnlock()) return

        // Streak is 0 here because the session path does not know it; streak achievements come
        // from evaluateStreak.
        unlockMet(facts(sessionType, sessionId, 0))
        proximityNudger.checkCumulative()
    }

    /**
     * Evaluate achievements against the current daily-goal streak; there is no session involved.
     */
    suspend fun evaluateStreak(currentStreak: Int) {
        if (!canUnlock()) return
        unlockMet(facts(sessionType = null, sessionId = null, streak = currentStreak))
        proximityNudger.checkCumulative()
    }

    private suspend fun facts(
        sessionType: AchievementSessionType?,
        sessionId: Long?,
        streak: Int
    ): AchievementFacts {
        var prExercise = false
        if (sessionId != null && sessionType == AchievementSessionType.WORKOUT) {
            val sets = workoutDao.getSetsForSessionSync(sessionId)
            prExercise = sets.any { s ->
                val w = s.weight ?: return@any false
                // A null prior means no earlier weight for this exercise, so a first-ever lift is
                // not a PR; sets without a weight are skipped.
                val prior = workoutDao.getMaxWeightExcludingSession(s.exerciseId, s.exerciseName, sessionId)
                prior != null && w > prior
            }
        }

        var prRun = false
        if (sessionId != null && sessionType == AchievementSessionType.OUTDOOR_CARDIO) {
            val c = cardioDao.getCardioSession(sessionId)
            val prior = cardioDao.getBestPaceExcluding(sessionId)
            // A lower pace is better; a zero pace is excluded, and a missing earlier best means a
            // first run never counts as a new best.
            prRun = c != null && prior != null && c.avgPace > 0 && c.avgPace < prior
        }

        // Totals span all stored cardio sessions, not just the current one.
        val cardio = cardioDao.getAllCardioSessions()
        val outdoor = cardio.filter { it.type == "outdoor" }
        return AchievementFacts(
            workoutCount = workoutDao.countSessions(),
            workoutDates = workoutDao.getAllSessionDates(),
            hasWeightRecord = prExercise,
            indoorCount = cardio.count { it.type == "indoor" },
            outdoorCount = outdoor.size,
            runCount = outdoor.count { it.hasRun },
            cardioDates = cardio.map { it.date },
            maxSessionSteps = cardio.maxOfOrNull { it.steps } ?: 0,
            maxOutdoorDistanceMeters = outdoor.maxOfOrNull { it.distanceMeters } ?: 0.0,
            totalOutdoorDistanceMeters = outdoor.sumOf { it.distanceMeters },
            hasPaceRecord = prRun,
            dailyGoalStreak = streak
        )
    }

    /**
     * Pure decision over the gathered facts, then claim only the IDs not already unlocked.
     */
    private suspend fun unlockMet(facts: AchievementFacts) {
        val unlocked = achievementRepository.getUnlockedIds()
        (AchievementRules.met(facts) - unlocked).forEach { unlock(it) }
    }

    /**
     * Unlocks the given IDs that are not already unlocked. With [silently] they are marked seen instead
     * of being notified. Returns true if anything was newly unlocked.
     */
    suspend fun unlockEarned(ids: Set<Long>, silently: Boolean = false): Boolean {
        if (!canUnlock()) return false

        var any = false
        val unlocked = achievementRepository.getUnlockedIds()
        (ids - unlocked).forEach { id ->
            if (silently) {
                // One timestamp is used for both unlock and seen, so a silent unlock is never
                // shown as unseen.
                val now = System.currentTimeMillis()
                if (achievementRepository.unlock(id, now)) {
                    achievementRepository.markSeen(id, now)
                    any = true
                }
            } else if (unlock(id)) {
                any = true
            }
        }
        return any
    }

    /**
     * Grant one achievement, notify about it and emit it on [AchievementEvents]. Returns false if [id]
     * was already unlocked.
     */
    private suspend fun unlock(id: Long): Boolean {
        val unlockedAt = System.currentTimeMillis()
        // The repository claim decides the winner: notification and the event happen only when
        // this call newly recorded the unlock, so a repeated ID never notifies twice.
        val claimed = achievementRepository.unlock(id, unlockedAt)
        if (!claimed) return false

        // getValue throws if an unlocked ID has no entry in AchievementDefinitions.byId, so rules
        // must only emit defined IDs.
        val achievement = AchievementDefinitions.byId.getValue(id).copy(dateUnlocked = unlockedAt)
        notifier.achievementUnlocked(achievement)
        AchievementEvents.notifyUnlocked(achievement)
        return true
    }
}
