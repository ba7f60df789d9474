package com.obdero.fitnessapp

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Periodic publish loop: republish today's steps every minute. */
internal suspend fun UserSession.publishTodayLoop() {
    while (true) {
        // Keep the publish off the main thread; one failure must not end the loop.
        try {
            withContext(Dispatchers.IO) { publishToday() }
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the loop instead of being logged.
            throw e
        } catch (e: Exception) {
            Log.w("FriendPublisher", "Couldn't publish today's steps", e)
        }
        // The first publish is immediate; later ones start 60 s after the previous attempt ends.
        delay(60_000L)
    }
}
