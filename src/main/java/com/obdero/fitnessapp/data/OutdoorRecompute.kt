package com.obdero.fitnessapp.data

import android.util.Log
import com.obdero.fitnessapp.calories.CalorieCalculator
import com.obdero.fitnessapp.track.OutdoorReplay
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.track.TrackRecorder
import com.obdero.fitnessapp.ui.cardio.CardioUtils
import com.obdero.fitnessapp.ui.design.ActivityNames

/**
 * One-off migrations that re-derive outdoor sessions from their stored routes.
 *
 * Each job runs once, guarded by its own sync-state key, and returns how many
 * sessions it rewrote.
 */
object OutdoorRecompute {

    private const val TAG = "OutdoorRecompute"
    const val DONE_KEY = "recalc:outdoorTracks"
    const val SEGMENTS_KEY = "recalc:outdoorSegments"
    const val WALK_RUN_RULES_KEY = "recalc:walkRunRules3"

    /**
     * Titles the walk/run rules generate. Any other non-blank title was chosen by
     * the user and is kept.
     */
    private val DETECTED_TITLES = setOf("Outdoor run", "Outdoor walk", "Walk + run", "Outdoor session")

    /**
     * The session as the current walk/run rules would derive it from [route], or
     * null when the rules find nothing or neither segments nor title would change.
     */
    fun withCurrentWalkRunRules(
        s: CardioSession, route: List<RoutePoint>, strideM: Double, weightKg: Double,
    ): CardioSession? {
        // At least two points are needed to derive any movement. Manual entries are never
        // re-derived.
        if (s.type != "outdoor" || s.manualEntry || route.size < 2) return null
        val segs = OutdoorReplay.segments(
            route.map { Triple(it.lat, it.lng, it.timestamp) },
            route.map { it.steps },
        )
        if (segs.isEmpty()) return null
        val reconciled = SessionSegments.withCalories(
            SessionSegments.fitTo(segs, s.activeSec, s.distanceMeters),
            strideM, weightKg,
        )
        // Without a detected title nothing is rewritten, even if segments exist.
        val title = SessionSegments.title(reconciled) ?: return null
        val segments = SessionSegments.encode(reconciled)
        // Only a title the user actually chose survives; a blank one or a name the
        // rules produced earlier is replaced by the newly detected title.
        val keepTitle = s.title.isNotBlank() && s.title !in DETECTED_TITLES
        val candidate = s.copy(
            caloriesBurned = reconciled.sumOf { it.kcal },
            title = if (keepTitle) s.title else title,
            segments = segments,
        )
        // Calories are recomputed but not compared, so a change in calories alone never causes a
        // rewrite. Returning null for an unchanged session also makes a rerun of walkRunRulesOnce
        // write nothing new.
        return if (candidate.segments != s.segments || candidate.title != s.title) candidate
        else null
    }

    /** Current walk/run rules applied to every outdoor session that warrants it. */
    suspend fun walkRunRulesOnce(
        syncDao: SyncDao, cardioDao: CardioDao, profileDao: UserProfileDao,
    ): Int {
        // Only the value 1 counts as done. A missing entry or any other value runs the job.
        if (syncDao.state(WALK_RUN_RULES_KEY) == 1L) return 0
        val profile = profileDao.get()
        // Default stride in metres when the profile has none.
        val strideM = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
        val weightKg = CalorieCalculator.weightOrDefault(profile?.weightKg)
        var updated = 0
        for (s in cardioDao.getAllCardioSessions()) {
            val route = cardioDao.getRoutePointsForSession(s.id)
            val derived = withCurrentWalkRunRules(s, route, strideM, weightKg) ?: continue
            cardioDao.updateCardioSession(
                derived.copy(updatedAt = System.currentTimeMillis())
            )
            updated++
            Log.i(
                TAG,
                "Session ${s.id}: '${s.title}' -> '${derived.title}', " +
                    "${derived.segmentList.size} segments",
            )
        }
        // The flag is set only after the whole loop. If an update throws partway, the job runs
        // again from the start next time, and sessions already rewritten then come back unchanged
        // and are skipped.
        syncDao.setState(SyncStateEntry(WALK_RUN_RULES_KEY, 1L))
        return updated
    }

    /**
     * The session rebuilt from the replay, or null when the replay is missing or
     * has no moving time or distance.
     */
    fun apply(
        s: CardioSession, replay: OutdoorReplay.Result?, strideM: Double, weightKg: Double,
    ): CardioSession? {
        val r = replay ?: return null
        // Both must be positive. A replay with no moving time or no distance leaves the stored
        // session untouched.
        if (r.movingSec <= 0 || r.distanceMeters <= 0.0) return null

        // The replaced distance and pace are kept from s before being overwritten. A non-null
        // originalDistanceMeters also marks the session as done for runOnce.
        return s.copy(
            distanceMeters = r.distanceMeters,
            // Recomputed on moving time.
            avgPace = CardioUtils.calculatePace(r.movingSec, r.distanceMeters),
            caloriesBurned = CalorieCalculator.sessionKcal(
                outdoor = true, durationSec = r.movingSec, meters = r.distanceMeters,
                steps = s.steps, strideM = strideM, weightKg = weightKg,
            ),
            movingSec = r.movingSec,
            splitMarks = TrackRecorder.encodeMarks(r.marks),
            originalDistanceMeters = s.distanceMeters,  // the number this replaces, on record
            originalAvgPace = s.avgPace,
        )
    }

    /** Re-derives a session's directional segments from its stored route. */
    suspend fun segmentsOnce(
        syncDao: SyncDao,
        cardioDao: CardioDao,
        profileDao: UserProfileDao,
    ): Int {
        if (syncDao.state(SEGMENTS_KEY) == 1L) return 0
        val profile = profileDao.get()
        // Default stride in metres when the profile has none.
        val strideM = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
        val weightKg = CalorieCalculator.weightOrDefault(profile?.weightKg)
        var updated = 0
        for (s in cardioDao.getAllCardioSessions()) {
            if (s.type != "outdoor") continue
            // Any title or stored segments means the session is left alone. The update below
            // always sets a title, so a retried pass skips sessions already done.
            if (s.title.isNotBlank() || s.segments.isNotBlank()) continue
            val route = cardioDao.getRoutePointsForSession(s.id)
            val segments = SessionSegments.withCalories(
                SessionSegments.fitTo(
                    OutdoorReplay.segments(
                        route.map { Triple(it.lat, it.lng, it.timestamp) },
                        route.map { it.steps },
                    ),
                    s.activeSec,
                    s.distanceMeters,
                ),
                strideM, weightKg,
            )
            cardioDao.updateCardioSession(
                s.copy(
                    title = ActivityNames.of(s.type, s.activityKind),
                    segments = SessionSegments.encode(segments),
                    updatedAt = System.currentTimeMillis(),
                )
            )
            updated++
            Log.i(TAG, "Session ${s.id}: ${segments.size} segments from ${route.size} points")
        }
        // A failed pass leaves this unset, and the title check above keeps a retry from touching
        // finished sessions.
        syncDao.setState(SyncStateEntry(SEGMENTS_KEY, 1L))
        return updated
    }

    /** Re-derives every outdoor session that warrants it, once. */
    suspend fun runOnce(
        syncDao: SyncDao,
        cardioDao: CardioDao,
        profileDao: UserProfileDao,
    ): Int {
        if (syncDao.state(DONE_KEY) == 1L) return 0

        val profile = profileDao.get()
        // Default stride in metres when the profile has none.
        val strideM = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
        val weightKg = CalorieCalculator.weightOrDefault(profile?.weightKg)

        var updated = 0
        for (s in cardioDao.getAllCardioSessions()) {
            if (s.type != "outdoor" || s.manualEntry) continue
            // Already recomputed: moving time or the original distance is set.
            if (s.movingSec != 0 || s.originalDistanceMeters != null) continue
            val route = cardioDao.getRoutePointsForSession(s.id)
            val points = route.map { Triple(it.lat, it.lng, it.timestamp) }
            val derived = apply(s, OutdoorReplay.replay(points), strideM, weightKg) ?: continue

            cardioDao.updateCardioSession(derived.copy(updatedAt = System.currentTimeMillis()))
            updated++
            Log.i(
                TAG, "Session ${s.id}: ${s.distanceMeters} m / ${s.durationSec} s " +
                    "-> ${derived.distanceMeters} m, moving ${derived.movingSec} s"
            )
        }
        // Set only after every session is handled. An exception mid-loop leaves the key unset, so
        // the job is retried.
        syncDao.setState(SyncStateEntry(DONE_KEY, 1L))
        return updated
    }
}
