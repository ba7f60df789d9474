/*
 * Runs CardioTrackingService end to end under the app's runner. The test starts a running session
 * and waits for tracking to begin. It then feeds a minute of simulated GPS fixes through the
 * shadow LocationManager and stops the service. Last, it polls the signed-in user's database until
 * the cardio session is written. Every wait idles the main looper by hand, so the work the service
 * posts there gets to run.
 */
package com.obdero.fitnessapp.service

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.signedInWithProfile
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

@RunWith(AppRunner::class)
// The service's and the recorder's clock follow Robolectric's, as the fixes do.
@Config(instrumentedPackages = ["com.obdero.fitnessapp.service", "com.obdero.fitnessapp.track"])
class CardioTrackingServiceAppTest {
    /**
     * Each action is the service package name plus a suffix, START or STOP here.
     */
    private fun intent(action: String) =
        Intent(app, CardioTrackingService::class.java).setAction("com.obdero.fitnessapp.service.action.$action")

    @Test fun aRunRecordedFromGpsFixesIsSavedOnStop() {
        // Both permissions are granted up front, so the start command runs with them in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val session = signedInWithProfile("Ada Lovelace <ada.run@example.com>")
        val service = Robolectric.buildService(CardioTrackingService::class.java, intent("START").putExtra("activity_kind", "running"))
            .create().startCommand(0, 1)
        val main = shadowOf(Looper.getMainLooper())
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time
        // until isTracking turns true.
        repeat(100) { if (!CardioTrackingService.isTracking) { Thread.sleep(50); main.idle() } }
        assertTrue(CardioTrackingService.isTracking)

        // A minute north at 3 m/s, one fix a second.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        repeat(60) { second ->
            main.idleFor(Duration.ofSeconds(1))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // 3 m over about 111,195 m per degree of latitude moves each fix 3 m north.
                latitude = 52.0 + second * 3 / 111_195.0
                longitude = 4.0
                accuracy = 5f
                // Both stamps come from Robolectric's clock, the same clock the instrumented
                // packages read.
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = ShadowSystem.nanoTime()
            })
        }
        // STOP goes straight to the running instance instead of through a new service build.
        service.get().onStartCommand(intent("STOP"), 0, 2)

        var saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }
        // The same bounded poll as above, re-reading the sessions until the save lands.
        repeat(100) {
            if (saved.isEmpty()) { Thread.sleep(50); main.idle(); saved = runBlocking { session.db.cardioDao().getAllCardioSessions() } }
        }
        val run = saved.single()
        // Sixty fixes leave 59 gaps of 3 m, which makes 177 m. The 15 m slack allows for filtering
        // of the first fixes.
        assertEquals(177.0, run.distanceMeters, 15.0)
        assertEquals(60.0, run.durationSec.toDouble(), 3.0)
    }
}
