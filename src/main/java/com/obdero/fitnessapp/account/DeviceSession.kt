package com.obdero.fitnessapp.account

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Kick-flow ordering: save the active sessions, try the pending upload within
 * [uploadTimeoutMs], announce the displaced session, and only then sign out.
 * Each earlier stage is isolated: a failure or timeout there is swallowed, so
 * the sign-out always runs.
 */
suspend fun runKickFlow(
    stopAndSaveSessions: suspend () -> Unit,
    uploadPending: suspend () -> Boolean,
    announce: suspend () -> Unit,
    signOut: suspend () -> Unit,
    uploadTimeoutMs: Long = 15_000L,
) {
    runCatching { stopAndSaveSessions() }
    // A timeout becomes null and the Boolean result is ignored, so a slow or false upload still
    // moves on to announce.
    runCatching { withTimeoutOrNull(uploadTimeoutMs) { uploadPending() } }
    runCatching { announce() }
    // Not wrapped, so a sign-out failure reaches the caller.
    signOut()
}

const val SIGNED_OUT_BY_SUPPORT = "You were signed out by Northwind support."

/**
 * The sign-out message to show the displaced phone. Admin revocations get the
 * support message; everything else names the other device and the time.
 */
fun signedOutMessage(
    by: ActiveSession,
    now: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String =
    if (by.revokedByAdmin) SIGNED_OUT_BY_SUPPORT
    else signedOutElsewhereMessage(by.deviceName, by.since ?: now, now, zone)

/**
 * "You were signed out because your account was signed in on another phone
 * (<name>, <when>)." The clock form is locale-adaptive; a prior-day kick gets a
 * "d MMM" prefix. A missing or blank name leaves only the time.
 */
fun signedOutElsewhereMessage(
    deviceName: String?,
    at: Long,
    now: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val whenDt = Instant.ofEpochMilli(at).atZone(zone)
    // Days are compared in the given zone: a kick at 23:50 seen at 00:10 gets the date prefix.
    val sameDay = whenDt.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val clock = whenDt.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    // For example, "3 Mar, 9:41 AM" in an English locale.
    val whenText = if (sameDay) clock else "${whenDt.format(DateTimeFormatter.ofPattern("d MMM"))}, $clock"
    // A blank name counts as missing, so only the time is shown.
    val device = deviceName?.takeIf { it.isNotBlank() }
    val body = if (device != null) "$device, $whenText" else whenText
    return "You were signed out because your account was signed in on another phone ($body)."
}
