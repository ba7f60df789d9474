package com.obdero.fitnessapp.service

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable diagnostics for tracking reliability. Keeps the last few:
 *
 *  - caught errors,
 *  - process exits reported via ApplicationExitInfo on Android 11+, and
 *  - session results and which saved sessions were cut short by a system kill,
 *    tying each to the tracking session active at the time.
 */
object TrackingDiagnostics {

    /**
     * These are stored data. Renaming the file or a key loses what was saved under it.
     */
    private const val PREFS = "tracking_diagnostics"
    private const val KEY_ENTRIES = "entries"
    private const val KEY_LAST_CHECK = "last_exit_check"
    private const val KEY_TRACKING = "tracking_session"
    private const val KEY_CLOSED_SAVED = "closed_saved_sessions"
    private const val MAX_ENTRIES = 40
    private const val TAG = "TrackingDiagnostics"

    // ApplicationExitInfo reason codes counted as the OS killing tracking.
    private val SYSTEM_KILL_CODES = setOf(
        13, // killed by the system (OEM)
        2,  // REASON_SIGNALED (SIGKILL and friends)
        3,  // REASON_LOW_MEMORY
        14, // REASON_FREEZER
    )
    // The same reasons by display name, for entries stored without a code.
    private val SYSTEM_KILL_NAMES = setOf(
        "Killed by the system (OEM)",
        "Killed (signal)",
        "Low memory",
        "Frozen",
    )

    data class Entry(
        val timeMs: Long,
        val reason: String,
        val detail: String,
        /** Active tracking session when this was recorded, when there was one. */
        val sessionId: Long?,
        /** OS exit reason code, for ApplicationExitInfo entries; null otherwise. */
        val code: Int? = null,
    ) {
        // A stored code decides the answer. The label is the fallback only when there is no code,
        // so "Caught error" and "Session result" never count.
        val systemKill: Boolean
            get() = if (code != null) SYSTEM_KILL_CODES.contains(code)
            else reason in SYSTEM_KILL_NAMES
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The session the foreground service is tracking right now (null = idle). */
    fun setTrackingSession(context: Context, id: Long?) {
        prefs(context).edit().apply {
            // Removing the key makes trackingSession() return null rather than 0.
            if (id == null) remove(KEY_TRACKING) else putLong(KEY_TRACKING, id)
        }.apply()
    }

    private fun trackingSession(context: Context): Long? =
        prefs(context).let { if (it.contains(KEY_TRACKING)) it.getLong(KEY_TRACKING, 0) else null }

    fun recordError(context: Context, where: String, error: Throwable) {
        Log.e(TAG, "Caught in $where", error)
        add(context, listOf(Entry(
            timeMs = System.currentTimeMillis(),
            reason = "Caught error",
            detail = "$where: ${error.javaClass.simpleName}: ${error.message}",
            sessionId = trackingSession(context),
        )))
    }

    /** Records the outcome of a session. */
    fun recordSessionResult(context: Context, sessionId: Long, detail: String) {
        Log.i(TAG, "Session $sessionId: $detail")
        add(context, listOf(Entry(
            timeMs = System.currentTimeMillis(),
            reason = "Session result",
            detail = detail,
            sessionId = sessionId,
        )))
    }

    /**
     * How many times the OS killed the process while [activeSessionId] was being
     * tracked since [startMillis] (the tracked run's start), per the durable
     * exit-reason history. Checks for fresh kills first, so the answer is current.
     */
    fun systemKills(context: Context, activeSessionId: Long, startMillis: Long): Int {
        // This runs first so that kills since the last check are already in the log when counting.
        checkExitReasons(context)
        return systemKills(entries(context), activeSessionId, startMillis)
    }

    /** Pure core of [systemKills] over a plain entry list. */
    fun systemKills(entries: List<Entry>, activeSessionId: Long, startMillis: Long): Int =
        entries.count {
            it.sessionId == activeSessionId && it.timeMs >= startMillis && it.systemKill
        }

    /** Whether the OS killed the process during [activeSessionId]'s run (since [startMillis]). */
    fun closedBySystem(context: Context, activeSessionId: Long, startMillis: Long): Boolean =
        systemKills(context, activeSessionId, startMillis) > 0

    /**
     * If the OS killed the process mid-run of [activeSessionId], remember that
     * [savedSessionId] was cut short by the system, independently of the
     * 40-entry history.
     */
    fun linkSavedSession(
        context: Context,
        activeSessionId: Long,
        startMillis: Long,
        savedSessionId: Long,
    ) {
        if (!closedBySystem(context, activeSessionId, startMillis)) return
        val p = prefs(context)
        // `+` builds a new set, because the instance returned by getStringSet must not be modified
        // in place. An id that is already present leaves the set unchanged.
        val ids = (p.getStringSet(KEY_CLOSED_SAVED, emptySet()) ?: emptySet()) + savedSessionId.toString()
        // Cap at 40 ids, keeping the newly added one.
        p.edit().putStringSet(KEY_CLOSED_SAVED, ids.toList().takeLast(40).toSet()).apply()
    }

    /** Whether [savedSessionId] was explicitly linked to a system-killed run. */
    fun savedClosedBySystem(context: Context, savedSessionId: Long): Boolean =
        (prefs(context).getStringSet(KEY_CLOSED_SAVED, emptySet()) ?: emptySet())
            .contains(savedSessionId.toString())

    /**
     * Pulls new process-exit reasons from ActivityManager into the durable log.
     * Only reasons newer than the last check are recorded, each tagged with the
     * session being tracked at the time of the check.
     */
    @Synchronized
    fun checkExitReasons(context: Context) {
        // ApplicationExitInfo needs Android 11 (API 30). Before that, no exits are recorded and
        // the kill counts stay 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val prefs = prefs(context)
        val lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L)
        // If the query throws, the check ends without moving the mark, so the next check sees the
        // same exits again.
        val exits = runCatching {
            context.getSystemService(ActivityManager::class.java)!!
                .getHistoricalProcessExitReasons(context.packageName, 0, 16)
        }.getOrNull() ?: return

        // Every fresh exit gets the session tracked when this check runs, not the one tracked when
        // the process exited.
        val activeSession = trackingSession(context)
        val fresh = exits
            .filter { it.timestamp > lastCheck }
            .sortedBy { it.timestamp }
            .map { exit ->
                Entry(
                    timeMs = exit.timestamp,
                    reason = reasonName(exit.reason),
                    detail = listOfNotNull(
                        exit.description,
                        "rss ${exit.rss / 1024} MB, importance ${exit.importance}",
                    ).joinToString(" · "),
                    sessionId = activeSession,
                    code = exit.reason,
                )
            }
        val newestSeen = exits.maxOfOrNull { it.timestamp }
        prefs.edit()
            .putLong(KEY_LAST_CHECK, newestSeen?.coerceAtLeast(lastCheck) ?: lastCheck)
            .apply()
        if (fresh.isNotEmpty()) add(context, fresh)
    }

    /** Newest first. */
    fun entries(context: Context): List<Entry> {
        val json = prefs(context).getString(KEY_ENTRIES, null) ?: return emptyList()
        // Malformed stored JSON yields an empty list, and the next add then overwrites it with
        // only the new entries.
        return runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                Entry(
                    obj.getLong("t"),
                    obj.getString("r"),
                    obj.optString("d"),
                    if (obj.has("s")) obj.getLong("s") else null,
                    if (obj.has("c")) obj.getInt("c") else null,
                )
            }
        }.getOrDefault(emptyList()).sortedByDescending { it.timeMs }
    }

    /**
     * This shares the object's monitor with checkExitReasons, so one read-merge-write cannot
     * interleave with another.
     */
    @Synchronized
    private fun add(context: Context, new: List<Entry>) {
        // Entries are not deduplicated. Once there are more than 40, the oldest by timeMs are
        // dropped.
        val merged = (entries(context) + new)
            .sortedByDescending { it.timeMs }
            .take(MAX_ENTRIES)
        // These keys must match the ones read in entries(). The keys "s" and "c" are left out when
        // their value is null.
        val array = JSONArray()
        merged.forEach {
            array.put(
                JSONObject().put("t", it.timeMs).put("r", it.reason).put("d", it.detail)
                    .apply { it.sessionId?.let { id -> put("s", id) } }
                    .apply { it.code?.let { c -> put("c", c) } },
            )
        }
        prefs(context).edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    // Display label for an ApplicationExitInfo reason code.
    private fun reasonName(reason: Int): String = when (reason) {
        // The labels for 2, 3, 13 and 14 must stay identical to SYSTEM_KILL_NAMES, or entries
        // stored without a code stop counting as kills.
        1 -> "Exited"
        2 -> "Killed (signal)"
        3 -> "Low memory"
        4 -> "Crash"
        5 -> "Native crash"
        6 -> "Not responding (ANR)"
        7 -> "Start failed"
        8 -> "Permission changed"
        9 -> "Too much battery/CPU"
        10 -> "Force stopped"
        11 -> "Stopped by the user"
        12 -> "Dependency died"
        13 -> "Killed by the system (OEM)"
        14 -> "Frozen"
        15 -> "App state changed"
        16 -> "App updated"
        else -> "Reason $reason"
    }
}
