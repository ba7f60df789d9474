package com.obdero.fitnessapp.cloud

import com.google.firebase.Timestamp
import java.time.LocalDate
import java.util.Date

/**
 * Builds the fields of the users/{uid} account-summary document from identity, names,
 * device info and optional rollups.
 */
object AccountSummary {

    const val VERSION = 1

    /** Fields that must NEVER appear in the summary. */
    val FORBIDDEN = setOf(
        "photoJpeg", "path", "pathTimes", "pathSteps", "password", "token", "idToken", "deletedAt"
    )

    data class Identity(
        val email: String?,
        val authDisplayName: String?,
        val providers: List<String>,     // providerIds, e.g. ["google.com"]
        val createdAt: Long?             // account creation in epoch millis; null when unknown
    )

    data class Names(val fullName: String, val username: String)

    data class Device(
        val appVersion: String,
        val appVersionCode: Long,
        val deviceName: String,
        val androidVersion: String,
        val activePhoneId: String
    )

    /** Best-effort rollups; null when none are available. */
    data class Rollups(
        val todayDate: LocalDate,
        val todaySteps: Long,
        val currentStreak: Int,
        val longestStreak: Int,
        val level: Int,
        val title: String?,
        val totalSessions: Int,
        val lastSyncAt: Long?
    )

    /**
     * The document fields. [serverTime] is written as-is to lastSeenAt; [timestamp]
     * converts epoch millis to a Timestamp.
     * Rollup fields are omitted when [rollups] is null.
     */
    fun fields(
        identity: Identity,
        names: Names?,
        device: Device,
        rollups: Rollups?,
        serverTime: Any,
        timestamp: (Long) -> Any = { Timestamp(Date(it)) }
    ): Map<String, Any?> = buildMap {
        put("summaryVersion", VERSION)
        // A null email or display name leaves the key out rather than writing null.
        identity.email?.let { put("email", it) }
        identity.authDisplayName?.let { put("authDisplayName", it) }
        // Sorting keeps the written list independent of provider order, e.g. ["password",
        // "google.com"] becomes ["google.com", "password"].
        put("providers", identity.providers.sorted())
        identity.createdAt?.let { put("createdAt", timestamp(it)) }
        names?.let {
            put("fullName", it.fullName)
            put("username", it.username)
        }
        put("lastSeenAt", serverTime)
        put("appVersion", device.appVersion)
        put("appVersionCode", device.appVersionCode)
        put("deviceName", device.deviceName)
        put("androidVersion", device.androidVersion)
        put("activePhoneId", device.activePhoneId)
        rollups?.let { r ->
            put("todayDate", r.todayDate.toString())
            put("todaySteps", r.todaySteps)
            put("currentStreak", r.currentStreak)
            put("longestStreak", r.longestStreak)
            put("level", r.level)
            // Unlike the other optional fields, a null title is still written, so the key is
            // present whenever rollups exist.
            put("title", r.title)
            put("totalSessions", r.totalSessions)
            // A null lastSyncAt is omitted, but createdAt and lastSyncAt otherwise both go through
            // the same timestamp converter.
            r.lastSyncAt?.let { put("lastSyncAt", timestamp(it)) }
        }
    }
}
