/*
 * Runs the app on a phone with a step counter and seeds today's steps for a signed-in user. It
 * then launches the app and starts the step service, waiting until the daily ongoing notification
 * is posted. It reads the card's title and text for the step count, fires the card's glass action,
 * and waits until hydration shows a total equal to the glass size in settings.
 */
package com.obdero.fitnessapp.steps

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

/** The ongoing card shows today's steps, and its "+ glass" logs a glass. */
@RunWith(AppRunner::class)
class OngoingCardAppTest {
    @Before fun phone() { phoneWithAStepCounter() }

    @Test fun ongoingCardShowsTodaysStepsAndAddsAGlass() {
        val session = signedInWithProfile("Ada Lovelace <ada.ongoing@example.com>")
        // The steps are seeded before launch, so the first card already carries the count.
        runBlocking { session.steps(LocalDate.now(), 4321) }
        launch()
        startStepService()
        // The card is posted after the service starts, so until polls for it.
        until("the daily card") { posted(OngoingNotification.CHANNEL_DAILY).isNotEmpty() }
        val card = posted(OngoingNotification.CHANNEL_DAILY).last()
        val shown = "${card.extras.getCharSequence("android.title")} ${card.extras.getCharSequence("android.text")}"
        // Grouped or plain digits both pass, since number formatting depends on locale.
        assert("4,321" in shown || "4321" in shown) { shown }

        // Sends the action's PendingIntent, as tapping the action would.
        card.actions.single { it.title == "+ glass" }.actionIntent.send()
        until("a glass logged") { runBlocking { session.hydrationRepository.getTodayTotalMl() } > 0 }
        // The total equals the configured glass size, so exactly one glass was logged.
        assertEquals(runBlocking { app.settingsRepository.current().glassSizeMl }, runBlocking { session.hydrationRepository.getTodayTotalMl() })
    }
}
