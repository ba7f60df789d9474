/*
 * Wraps a cardio DAO so that saving a finished cardio session also runs achievement evaluation and
 * the daily goal check, and deleting one rechecks goals for its date. An in-progress outdoor
 * session is stored apart from finished ones, with its own active route points, raw points and
 * walk/run log. Finalizing saves a real session, copies the active route points under its new id,
 * links the raw points to that id, then removes the active records. Most other methods pass
 * straight through to the DAO.
 */
package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.achievement.AchievementEvaluator
import com.obdero.fitnessapp.achievement.AchievementSessionType
import com.obdero.fitnessapp.goal.DailyGoalChecker
import kotlinx.coroutines.flow.Flow

class CardioRepository(
    private val dao: CardioDao,
    private val achievementEvaluator: AchievementEvaluator,
    private val dailyGoalChecker: DailyGoalChecker,
) {
    fun observeCardioSessions(): Flow<List<CardioSession>> =
        dao.observeCardioSessions()

    /**
     * Inserts first so the evaluator receives the new row id. Types other than "indoor" and
     * "outdoor" skip achievement evaluation but still run the goal check.
     */
    suspend fun saveCardioSession(session: CardioSession): Long {
        val id = dao.insertCardioSession(session)
        when (session.type) {
            "indoor" -> achievementEvaluator.evaluateSession(AchievementSessionType.INDOOR_CARDIO, id)
            "outdoor" -> achievementEvaluator.evaluateSession(AchievementSessionType.OUTDOOR_CARDIO, id)
        }
        dailyGoalChecker.checkGoals()
        return id
    }

    suspend fun getCardioSession(sessionId: Long): CardioSession? =
        dao.getCardioSession(sessionId)

    fun observeCardioSession(sessionId: Long): Flow<CardioSession?> =
        dao.observeCardioSession(sessionId)

    suspend fun getAllCardioSessions(): List<CardioSession> =
        dao.getAllCardioSessions()

    /**
     * A null note is stored as an empty string.
     */
    suspend fun updateNotes(sessionId: Long, notes: String?) =
        dao.updateNotes(sessionId, notes.orEmpty())

    suspend fun saveRoutePoints(points: List<RoutePoint>) = dao.insertRoutePoints(points)

    suspend fun getRoutePoints(sessionId: Long): List<RoutePoint> = dao.getRoutePointsForSession(sessionId)

    suspend fun deleteCardioSession(session: CardioSession) {
        dao.deleteCardioSession(session)
        // Runs after the delete, and only for the deleted session's date rather than a full goal
        // check.
        dailyGoalChecker.recheckDay(session.date)
    }

    /**
     * The range is half-open: startInclusive is counted and endExclusive is not.
     */
    suspend fun getAggregateInRange(
        startInclusive: Long,
        endExclusive: Long,
    ): CardioAggregate =
        dao.getAggregateInRange(startInclusive, endExclusive)

    suspend fun getLifetimeAggregate(): CardioAggregate =
        dao.getLifetimeAggregate()

    // ── Active outdoor session ──────────────────────

    suspend fun createUnfinishedSession(session: ActiveOutdoorSession): Long =
        dao.createUnfinishedSessionEnforced(session)

    suspend fun updateActiveSession(session: ActiveOutdoorSession) =
        dao.updateActiveSession(session)

    suspend fun getUnfinishedSession(): ActiveOutdoorSession? =
        dao.getUnfinishedSession()

    fun observeUnfinishedSession(): Flow<ActiveOutdoorSession?> =
        dao.observeUnfinishedSession()

    suspend fun insertActiveRoutePointsBatch(points: List<ActiveRoutePoint>) =
        dao.insertActiveRoutePointsBatch(points)

    suspend fun getActiveRoutePoints(sessionId: Long): List<ActiveRoutePoint> =
        dao.getActiveRoutePoints(sessionId)

    suspend fun insertRawPoints(points: List<RawRoutePoint>) =
        dao.insertRawPoints(points)

    suspend fun insertWalkRunLog(entry: WalkRunLogEntry) =
        dao.insertWalkRunLog(entry)

    suspend fun saveActiveProgress(
        raw: List<RawRoutePoint>,
        route: List<ActiveRoutePoint>,
        log: List<WalkRunLogEntry>,
        session: ActiveOutdoorSession,
    ) = dao.saveActiveProgress(raw, route, log, session)

    suspend fun keepOnlyWalkRunLog(activeSessionId: Long) =
        dao.keepOnlyWalkRunLog(activeSessionId)

    suspend fun getWalkRunLog(activeSessionId: Long): List<WalkRunLogEntry> =
        dao.getWalkRunLog(activeSessionId)

    suspend fun getLastWalkRunLog(): List<WalkRunLogEntry> =
        dao.getLastWalkRunLog()

    /**
     * Writes a copy whose updatedAt is the current time, so callers need not set it.
     */
    suspend fun updateCardioSession(session: CardioSession) =
        dao.updateCardioSession(session.copy(updatedAt = System.currentTimeMillis()))

    /**
     * Deletes the raw points handled by deleteUnlinkedRawPoints, then the active route points,
     * then the active session row, all keyed by the same id.
     */
    suspend fun deleteActiveSession(sessionId: Long) {
        dao.deleteUnlinkedRawPoints(sessionId)
        dao.deleteActiveRoutePoints(sessionId)
        dao.deleteActiveSession(sessionId)
    }

    suspend fun finalizeActiveSession(
        activeSessionId: Long,
        session: CardioSession,
    ): Long {
        // Read before saving, because the saved session gets a new id that the copied route points
        // must carry. The save also triggers achievements and the goal check.
        val activePoints = dao.getActiveRoutePoints(activeSessionId)
        val realSessionId = saveCardioSession(session)
        dao.insertRoutePoints(
            activePoints.map {
                RoutePoint(
                    cardioSessionId = realSessionId,
                    lat = it.lat,
                    lng = it.lng,
                    timestamp = it.timestamp,
                    steps = it.steps,
                )
            },
        )
        // Links the raw points to the saved session before deleteActiveSession runs for the active
        // id.
        dao.linkRawPoints(activeSessionId, realSessionId)
        deleteActiveSession(activeSessionId)
        return realSessionId
    }
}
