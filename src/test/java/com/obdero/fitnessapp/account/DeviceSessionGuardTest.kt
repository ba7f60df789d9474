/*
 * Checks the rule of one phone per account in three ways. It tests the pure decision table for
 * each mix of local and server session state. It runs two phones, where a second phone's claim
 * makes the first phone's next check throw and hand the new session to the kick flow. And it shows
 * that the kick flow reaches sign-out even when saving throws and uploading hangs. The guard runs
 * without the app's start, against the same session remote and file type the app uses.
 */
package com.obdero.fitnessapp.account

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.account.SessionDecision.IGNORE
import com.obdero.fitnessapp.account.SessionDecision.KEEP
import com.obdero.fitnessapp.account.SessionDecision.KICK
import com.obdero.fitnessapp.account.SessionDecision.RECLAIM
import com.obdero.fitnessapp.cloud.FirestoreSessionRemote
import com.obdero.fitnessapp.cloud.SessionFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One phone per account. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the guard alone, without the app's start
class DeviceSessionGuardTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Describes this phone's record: signed in as uid, holding session id "mine", and claimed
     * unless the test says otherwise.
     */
    private fun mine(uid: String? = "u", claimed: Boolean = true) = LocalSession(uid, "mine", claimed)
    /**
     * Describes the server's state. cached marks an answer taken from the local cache, and pending
     * marks one with local writes not yet sent; the table ignores both.
     */
    private fun server(id: String?, exists: Boolean = true, cached: Boolean = false, pending: Boolean = false) =
        SessionSnapshot(exists, ActiveSession(sessionId = id), cached, pending)

    @Test fun decisionForEachSessionState() {
        fun decide(local: LocalSession?, snapshot: SessionSnapshot) = DeviceSessionGuard.decide(local, "u", snapshot)
        // These cases are ignored: no local session, an unclaimed one, one for another account, or
        // a server answer from cache or with pending writes.
        assertEquals(IGNORE, decide(null, server("mine")))
        assertEquals(IGNORE, decide(mine(claimed = false), server("other")))
        assertEquals(IGNORE, decide(mine(uid = "someone else"), server("other")))
        assertEquals(IGNORE, decide(mine(), server("other", cached = true)))
        assertEquals(IGNORE, decide(mine(), server("other", pending = true)))
        // An absent document or an empty session id means nobody holds the account, so this phone
        // takes it back.
        assertEquals(RECLAIM, decide(mine(), server(null, exists = false)))
        assertEquals(RECLAIM, decide(mine(), server("")))
        // A different id on a fresh server answer is another phone's claim, so this phone is
        // kicked out.
        assertEquals(KICK, decide(mine(), server("other")))
        assertEquals(KEEP, decide(mine(), server("mine")))
    }

    @Test fun anotherPhoneSigningInSignsThisOneOut() = runBlocking {
        val kickedBy = CompletableDeferred<ActiveSession>()
        // kickFlow is replaced by one that stores the session it is given, so the test can read
        // which phone took over.
        val guard = DeviceSessionGuard(
            remote = FirestoreSessionRemote("Phone A", "1.0"), local = SessionFile(context), phoneId = "phone-a",
            scope = CoroutineScope(Dispatchers.Default), kickFlow = { kickedBy.complete(it) }, inForeground = { false },
        )
        assertTrue(guard.startNewSession("kicked"))
        // This check must return normally, because no other phone has claimed the account yet.
        guard.check("kicked", SessionTrigger.WORKER) // still this phone's
        // A second remote, with another device name, writes its own claim for the same account.
        FirestoreSessionRemote("Phone B", "1.0").claim("kicked", "phone-b", "session-b")
        // The next check sees the other phone's session id and throws instead of returning.
        val thrown = runCatching { guard.check("kicked", SessionTrigger.WORKER) }.exceptionOrNull()
        assertTrue(thrown is SignedOutElsewhere)
        assertEquals("Phone B", kickedBy.await().deviceName)
    }

    @Test fun kickFlowAlwaysEndsSignedOut() = runBlocking {
        val steps = mutableListOf<String>()
        // Each stage records itself. Saving throws and uploading sleeps for a minute, well past
        // the 10 ms upload timeout.
        runKickFlow(
            stopAndSaveSessions = { steps += "save"; error("nothing running") },
            uploadPending = { steps += "upload"; delay(60_000); true },
            announce = { steps += "announce" },
            signOut = { steps += "sign out" },
            uploadTimeoutMs = 10,
        )
        // All four stages run in order, and an earlier stage that fails or times out does not stop
        // the later ones.
        assertEquals(listOf("save", "upload", "announce", "sign out"), steps)
    }
}
