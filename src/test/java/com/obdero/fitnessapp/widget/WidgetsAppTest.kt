/*
 * Seeds a signed-in user with 4,321 steps and 750 ml of water for today. It places the steps and
 * daily widgets under ids 1 and 2 in the shadow AppWidgetManager and sends each provider its
 * update broadcast. It then polls the views Robolectric keeps for each id until the numbers
 * appear, taps the daily widget's "+ glass", and checks that today's water rose by exactly one
 * configured glass.
 */
package com.obdero.fitnessapp.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.until
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The steps and daily widgets draw today's steps and water, and the daily widget's "+ glass" logs a glass. */
@RunWith(AppRunner::class)
class WidgetsAppTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Collects the text of every TextView under a view, depth first. A null view, or any view that
     * is neither a TextView nor a group, gives an empty list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun widgetsDrawTodaysStepsAndWaterAndAddAGlass() {
        val session = signedInWithProfile("Ada Lovelace <ada.widgets@example.com>")
        runBlocking { session.steps(LocalDate.now(), 4321); session.hydrationRepository.logWater(750) }
        launch()
        listOf(1 to StepsWidgetReceiver(), 2 to DailyWidgetReceiver()).forEach { (id, receiver) ->
            val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver.javaClass) }
            widgets.addBoundWidget(id, info)
            // As Android does when a widget is placed, its provider alone gets the update broadcast
            // (Robolectric's sendBroadcast would hand it to every receiver with a matching filter).
            receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0))
            receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        // Glance composes a widget on the main thread, with frames timed by the clock.
        until("the steps widget drawn", Duration.ofMillis(100)) { texts(widgets.getViewFor(1)).any { "4,321" in it } }
        until("the daily widget drawn", Duration.ofMillis(100)) { texts(widgets.getViewFor(2)).any { "750" in it } }

        // The daily widget's "+ glass", tapped on the home screen.
        fun find(view: View, text: String): View? = if (view is TextView && view.text.toString() == text) view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }
        var glass = find(widgets.getViewFor(2), "+ glass")
        // The click listener can sit on a parent of the text, so the loop climbs from the text to
        // the nearest ancestor that has one.
        while (!glass!!.hasOnClickListeners()) glass = glass.parent as View
        glass.performClick()
        // The expected total is the 750 ml already logged plus one glass at whatever size the
        // settings hold. The poll waits for any rise, and the equality check then confirms it was
        // exactly one glass.
        val total = 750 + runBlocking { app.settingsRepository.current().glassSizeMl }
        until("a glass logged") { runBlocking { session.hydrationRepository.getTodayTotalMl() } > 750 }
        assertEquals(total, runBlocking { session.hydrationRepository.getTodayTotalMl() })
    }
}
