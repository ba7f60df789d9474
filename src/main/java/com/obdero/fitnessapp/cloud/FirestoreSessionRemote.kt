package com.obdero.fitnessapp.cloud

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.obdero.fitnessapp.account.ActiveSession
import com.obdero.fitnessapp.account.SessionRemote
import com.obdero.fitnessapp.account.SessionSnapshot
import kotlinx.coroutines.tasks.await

/**
 * Slim Firestore-backed [SessionRemote]. Tracks a single active session per account
 * plus a lightweight register of every phone that has signed in. All server data lives
 * under a per-uid root, `users/{uid}`:
 *
 * - `users/{uid}/meta/session` — the current pointer:
 *   `{ activeSessionId, activePhoneId, activeDeviceName, activeSince, revokedBy }`.
 * - `users/{uid}/devices/{phoneId}` — one doc per phone:
 *   `{ deviceName, appVersion, sessionId, signedInAt, lastSeenAt, signedOut }`.
 *
 * Claiming runs as one transaction on `meta/session`: it writes the pointer and marks
 * every other device `signedOut`.
 */
class FirestoreSessionRemote(
    private val deviceName: String,
    private val appVersion: String
) : SessionRemote {

    private fun user(uid: String) = CloudStore.firestore.collection("users").document(uid)
    private fun sessionDoc(uid: String) = user(uid).collection(META).document(SESSION_DOC)
    private fun devices(uid: String) = user(uid).collection(DEVICES)

    override suspend fun claim(uid: String, phoneId: String, sessionId: String) {
        // Every other registered phone, fetched from the server before the transaction starts.
        val others = devices(uid).get(Source.SERVER).await().documents
            .map { it.reference }
            .filter { it.id != phoneId }
        CloudStore.firestore.runTransaction { tx ->
            // Read the pointer so the transaction is checked against it.
            tx.get(sessionDoc(uid))
            // A set without merge replaces the whole pointer, so every claim clears revokedBy and
            // the legacy activeDeviceId.
            tx.set(
                sessionDoc(uid),
                mapOf(
                    "activeSessionId" to sessionId,
                    "activePhoneId" to phoneId,
                    "activeDeviceName" to deviceName,
                    "activeSince" to FieldValue.serverTimestamp()
                )
            )
            // Replaces this phone's doc, resetting signedOut to false and both timestamps.
            tx.set(
                devices(uid).document(phoneId),
                mapOf(
                    "deviceName" to deviceName,
                    "appVersion" to appVersion,
                    "sessionId" to sessionId,
                    "signedInAt" to FieldValue.serverTimestamp(),
                    "lastSeenAt" to FieldValue.serverTimestamp(),
                    "signedOut" to false
                )
            )
            // Kick every other registered phone by flagging it signed-out.
            others.forEach { ref ->
                tx.set(ref, mapOf("signedOut" to true), SetOptions.merge())
            }
        }.await()
    }

    override suspend fun snapshot(uid: String): SessionSnapshot = toSnapshot(sessionDoc(uid).get(Source.SERVER).await())

    override suspend fun release(uid: String, phoneId: String, sessionId: String) {
        CloudStore.firestore.runTransaction { tx ->
            val doc = tx.get(sessionDoc(uid))
            // Clears the pointer only while it still names this session, so a late release cannot
            // undo a newer claim from another phone. activeSince is left in place.
            if (doc.getString("activeSessionId") == sessionId) {
                tx.update(
                    sessionDoc(uid),
                    mapOf(
                        "activeSessionId" to null,
                        "activePhoneId" to null,
                        "activeDeviceName" to null
                    )
                )
            }
            // This phone is flagged signed-out whether or not the pointer matched.
            tx.set(devices(uid).document(phoneId), mapOf("signedOut" to true), SetOptions.merge())
        }.await()
    }

    override suspend fun touch(uid: String, phoneId: String) {
        // Merge keeps the other fields. A phone with no doc gets one holding only these two.
        devices(uid).document(phoneId).set(
            mapOf("lastSeenAt" to FieldValue.serverTimestamp(), "appVersion" to appVersion),
            SetOptions.merge()
        ).await()
    }

    override fun listen(uid: String, onChange: (SessionSnapshot) -> Unit): () -> Unit {
        // INCLUDE also fires on metadata-only changes, such as a write being acknowledged or a
        // cached copy confirmed by the server, so isFromCache and hasPendingWrites updates reach
        // the caller. Errors get no callback.
        val registration = sessionDoc(uid).addSnapshotListener(MetadataChanges.INCLUDE) { doc, error ->
            if (error == null && doc != null) {
                onChange(toSnapshot(doc))
            }
        }
        return {
            registration.remove()
        }
    }

    /** Deletes every device doc and the session pointer. */
    suspend fun deleteAll(uid: String) {
        // Deletes one doc at a time, not atomically. A failure stops the loop and leaves the rest
        // and the pointer in place.
        devices(uid).get(Source.SERVER).await().documents.forEach { it.reference.delete().await() }
        sessionDoc(uid).delete().await()
    }

    private fun toSnapshot(doc: DocumentSnapshot): SessionSnapshot {
        return SessionSnapshot(
            exists = doc.exists(),
            active = toActive(doc),
            isFromCache = doc.metadata.isFromCache,
            hasPendingWrites = doc.metadata.hasPendingWrites()
        )
    }

    /**
     * phoneId falls back to the legacy activeDeviceId key. since is null while a server
     * timestamp is still pending locally.
     */
    private fun toActive(doc: DocumentSnapshot): ActiveSession = ActiveSession(
        sessionId = doc.getString(ACTIVE_SESSION),
        phoneId = doc.getString(ACTIVE_PHONE) ?: doc.getString(LEGACY_ACTIVE_DEVICE),
        deviceName = doc.getString(ACTIVE_DEVICE_NAME),
        since = doc.getTimestamp(ACTIVE_SINCE)?.toDate()?.time,
        revokedBy = doc.getString(REVOKED_BY)
    )

    private companion object {
        const val META = "meta"
        const val SESSION_DOC = "session"
        const val DEVICES = "devices"
        const val ACTIVE_SESSION = "activeSessionId"
        const val ACTIVE_PHONE = "activePhoneId"
        const val ACTIVE_DEVICE_NAME = "activeDeviceName"
        const val ACTIVE_SINCE = "activeSince"
        const val REVOKED_BY = "revokedBy"
        const val LEGACY_ACTIVE_DEVICE = "activeDeviceId"
        const val DEVICE_NAME = "deviceName"
        const val APP_VERSION = "appVersion"
        const val SESSION_ID = "sessionId"
        const val SIGNED_IN_AT = "signedInAt"
        const val LAST_SEEN_AT = "lastSeenAt"
        const val SIGNED_OUT = "signedOut"
    }
}
