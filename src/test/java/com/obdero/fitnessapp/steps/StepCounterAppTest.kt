/*
 * Drives the app's step tracking through a shadow step-counter sensor. After launch and starting
 * the step service, it waits for a registered listener and then sends raw cumulative counts. The
 * first count is stored as the day's baseline with zero steps. Later counts become today's steps
 * as the difference from that baseline.
 */
package com.obdero.fitnessapp.steps

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.phoneWithAStepCounter
import com.obdero.fitnessapp.notifications.OngoingNotification
import com.obdero.fitnessapp.posted
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.startStepService
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.until
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

/** The phone's step counter, read once the app has started, feeds today's steps. */
@RunWith(AppRunner::class)
class StepCounterAppTest {
    /**
     * A getter, so each use looks up the service from the app afresh.
     */
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private lateinit var counter: Sensor

    @Before fun phone() { counter = phoneWithAStepCounter() }

    /**
     * Delivers one reading to every listener on the shadow SensorManager, stamped with elapsed
     * realtime nanoseconds.
     */
    private fun count(value: Long) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(value.toFloat()))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
    )

    @Test fun counterReadingsBecomeTodaysSteps() {
        val session = signedInWithProfile("Ada Lovelace <ada.counter@example.com>")
        launch()
        startStepService()
        // Readings sent before a listener registers would reach no one.
        until("listening") { shadowOf(sensors).listeners.isNotEmpty() }

        count(10_000) // the first reading is the baseline
        // The reading is handled off the test thread, so the test waits for the stored row before
        // checking the count.
        until("baseline stored") { runBlocking { session.db.dailyStepsDao().latest() } != null }
        assertEquals(0, runBlocking { session.dailyStepsRepository.todayStepsNow() })
        count(10_250)
        // 10,250 minus the 10,000 baseline is 250.
        until("250 steps") { runBlocking { session.dailyStepsRepository.todayStepsNow() } == 250 }
    }
}
