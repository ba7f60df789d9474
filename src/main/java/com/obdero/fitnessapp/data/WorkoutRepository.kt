package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.achievement.AchievementEvaluator
import com.obdero.fitnessapp.achievement.AchievementSessionType
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.workout.exerciseGroupKey

import kotlinx.coroutines.flow.Flow

class WorkoutRepository(
    private val dao: WorkoutDao,
    private val achievementEvaluator: AchievementEvaluator,
    private val dailyGoalChecker: DailyGoalChecker,
) {
    fun observeSessions(): Flow<List<WorkoutSession>> = dao.observeSessions()
    fun observeSessionsWithSets(): Flow<List<SessionWithSets>> = dao.observeSessionsWithSets()
    fun observeSessionWithSets(sessionId: Long): Flow<SessionWithSets?> =
        dao.observeSessionWithSets(sessionId)

    fun observeSetsForSession(sessionId: Long): Flow<List<ExerciseSet>> =
        dao.observeSetsForSession(sessionId)

    suspend fun createSession(
        date: Long,
        notes: String?,
        sets: List<ExerciseSet>,
        durationSec: Int = 0,
    ): Long? {
        // An empty list inserts nothing and returns null, so no session without sets is ever
        // created here.
        if (sets.isEmpty()) return null
        val sessionId = dao.insertSession(
            WorkoutSession(date = date, notes = notes.orEmpty(), durationSec = durationSec)
        )
        // Every set is re-stamped with the new session id, so any sessionId it carried is ignored.
        dao.insertSets(sets.map { it.copy(sessionId = sessionId) })
        // Evaluation runs only after the sets are stored, so it sees the complete session.
        achievementEvaluator.evaluateSession(AchievementSessionType.WORKOUT, sessionId)
        dailyGoalChecker.checkGoals()
        return sessionId
    }

    suspend fun latestSetFor(exerciseId: String): ExerciseSet? =
        dao.latestSetFor(exerciseId)

    suspend fun getSessionWithSets(sessionId: Long): Pair<WorkoutSession, List<ExerciseSet>>? {
        val session = dao.getSession(sessionId) ?: return null
        val sets = dao.getSetsForSessionSync(sessionId)
        // Sets come back ordered by id, whatever order the DAO returns.
        return session to sets.sortedBy { it.id }
    }

    suspend fun replaceWorkout(
        sessionId: Long,
        date: Long,
        notes: String?,
        sets: List<ExerciseSet>,
        durationSec: Int,
    ) {
        val old = dao.getSession(sessionId) ?: return
        // An empty replacement removes the session instead of keeping it with no sets.
        if (sets.isEmpty()) {
            deleteSession(old)
            return
        }
        val session = old.copy(
            date = date,
            notes = notes.orEmpty(),
            durationSec = durationSec,
            updatedAt = System.currentTimeMillis(),
        )
        dao.replaceWorkout(session, sets)
        achievementEvaluator.evaluateSession(AchievementSessionType.WORKOUT, sessionId)
        // The session's previous day is re-checked first; if the date moved, the new day is
        // re-checked too.
        dailyGoalChecker.recheckDay(old.date)
        if (!sameDay(old.date, date)) dailyGoalChecker.recheckDay(date)
        dailyGoalChecker.checkGoals()
    }

    suspend fun addSet(set: ExerciseSet) {
        dao.insertSet(set)
        achievementEvaluator.evaluateSession(AchievementSessionType.WORKOUT, set.sessionId)
        dailyGoalChecker.checkGoals()
    }

    suspend fun updateSet(set: ExerciseSet) {
        dao.updateSet(set)
    }

    /**
     * Deletes a single logged set. If it was the last set in the session,
     * the entire session is removed too.
     * Otherwise re-numbers the remaining sets for the same exercise so
     * the set numbers stay contiguous.
     */
    suspend fun deleteSet(set: ExerciseSet) {
        dao.deleteSet(set)
        val remaining = dao.getSetsForSessionSync(set.sessionId)
        if (remaining.isEmpty()) {
            // Remember the day before deleting so its daily-goal status can be re-evaluated.
            val sessionDate = dao.getSession(set.sessionId)?.let { it.date }
            // Only the id is taken from the set; the date given here is a placeholder, because the
            // real date was read above.
            dao.deleteSession(
                WorkoutSession(id = set.sessionId, date = 0L)
            )
            // Deleting a session removes a day's workout(s), so that day is re-checked.
            sessionDate?.let { dailyGoalChecker.recheckDay(it) }
        } else {
            // Only sets in the deleted set's exercise group are renumbered. For example, numbers
            // 1, 2, 3 with 2 deleted become 1, 2.
            val group = remaining
                .filter { exerciseGroupKey(it) == exerciseGroupKey(set) }
                .sortedBy { it.setNumber }
            group.forEachIndexed { index, rs ->
                val n = index + 1
                // Only rows whose number actually changes are written.
                if (rs.setNumber != n) dao.updateSet(rs.copy(setNumber = n))
            }
        }
    }

    suspend fun updateSession(session: WorkoutSession) {
        dao.updateSession(session)
    }

    /** Deletes a whole workout session. */
    suspend fun deleteSession(session: WorkoutSession) {
        dao.deleteSession(session)
        // Deleting a workout changes the day's totals, so the day's goal is re-checked.
        dailyGoalChecker.recheckDay(session.date)
    }

    /** Housekeeping: removes workout sessions that hold no sets. */
    suspend fun deleteEmptySessions() {
        dao.deleteEmptySessions()
    }

    /** True when both epoch-millis fall on the same calendar day. */
    private fun sameDay(a: Long, b: Long): Boolean =
        GoalDateUtils.startOfDay(a) == GoalDateUtils.startOfDay(b)

}
