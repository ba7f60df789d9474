/*
 * Hosts the whole Compose UI and turns launch and notification intents into navigation state. One
 * routine reads intent extras in onCreate and again in onNewIntent. It bumps a counter for outdoor
 * cardio requests, asks SessionControls to end the running session, or builds a
 * NotificationDeepLink. These Compose state values are passed to AppNavigation, so any change
 * recomposes it. AppNavigation signals through a callback when its start route is known, which
 * releases the splash screen, and on resume the step notification and daily steps are refreshed.
 */
package com.obdero.fitnessapp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.session.SessionControls
import com.obdero.fitnessapp.steps.StepNotification
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.navigation.AppNavigation
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * A counter rather than a flag, so each request is a new value even when the previous one was
     * already handled: two requests in a row give 1 and then 2.
     */
    private var navigateToOutdoorCardioRequestId by mutableIntStateOf(0)
    /**
     * Starts null; it is replaced with a new NotificationDeepLink each time an intent carries a
     * destination.
     */
    private var notificationDeepLink by mutableStateOf<NotificationDeepLink?>(null)

    /**
     * Volatile so the splash keep-on-screen condition sees the write made by the navigation
     * callback.
     */
    @Volatile
    private var startRouteResolved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the system splash on screen until navigation reports that its start route is resolved.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { !startRouteResolved }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(scrim = Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(scrim = Color.TRANSPARENT),
        )
        val app = application as FitnessApplication
        // Runs before setContent, so the first composition already sees any request carried by the
        // launching intent.
        consumeNavigationIntent(intent)
        setContent {
            // Saved settings drive the theme and are provided to the whole UI tree.
            val settings by app.settingsRepository.settings.collectAsState(AppSettings())
            CompositionLocalProvider(LocalAppSettings provides settings) {
                FitnessappTheme(
                    themeMode = settings.themeMode,
                    accent = settings.accent,
                    largerControls = settings.largerControls,
                ) {
                    AppNavigation(
                        application = app,
                        navigateToOutdoorCardioRequestId = navigateToOutdoorCardioRequestId,
                        pendingNotificationDeepLink = notificationDeepLink,
                        onStartRouteResolved = { startRouteResolved = true },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-sync the step-tracking notification whenever the app comes back.
        lifecycleScope.launch { StepNotification.sync(this@MainActivity) }
        // Refresh today's steps for the signed-in user, if any.
        lifecycleScope.launch { (application as FitnessApplication).signedInSession()?.dailyStepsRepository?.refresh() }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent as the activity's intent, so later reads of intent see it and
        // the extras that consumeNavigationIntent removes.
        this.intent = intent
        consumeNavigationIntent(intent)
    }

    private fun consumeNavigationIntent(intent: android.content.Intent) {
        if (intent.getBooleanExtra("navigate_to_outdoor_cardio", false)) {
            // Incremented on each matching intent, so AppNavigation gets a changed value even if
            // the previous request had the same meaning.
            navigateToOutdoorCardioRequestId += 1
        }

        // An end-session request ends the running session; the extra is removed so it is handled only once.
        if (intent.getBooleanExtra(EXTRA_END_SESSION, false)) {
            intent.removeExtra(EXTRA_END_SESSION)
            SessionControls.requestEnd()
        }

        // The nonce grows with every deep link so a repeat of the same destination is still delivered;
        // the extra is removed once read.
        val destination = intent.getStringExtra(EXTRA_DESTINATION)
        if (destination != null) {
            notificationDeepLink = NotificationDeepLink(
                destination = destination,
                achievementId = intent.getLongExtra(EXTRA_ACHIEVEMENT_ID, -1L).takeIf { it >= 0L },
                nonce = (notificationDeepLink?.nonce ?: 0) + 1,
            )
            intent.removeExtra(EXTRA_DESTINATION)
        }
    }

    companion object {
        /**
         * Extra keys read by consumeNavigationIntent, and the destination strings that may appear
         * under EXTRA_DESTINATION.
         */
        const val EXTRA_DESTINATION = "com.obdero.fitnessapp.extra.DESTINATION"
        const val EXTRA_ACHIEVEMENT_ID = "com.obdero.fitnessapp.extra.ACHIEVEMENT_ID"
        const val EXTRA_END_SESSION = "com.obdero.fitnessapp.extra.END_SESSION"
        const val DESTINATION_DAILY_GOALS = "daily_goals"
        const val DESTINATION_FRIENDS = "friends"
        const val DESTINATION_LOG = "log"
        const val DESTINATION_ACHIEVEMENTS = "achievements"
        const val DESTINATION_CELEBRATION = "celebration"
        const val DESTINATION_LEVEL_UP = "level_up"
    }
}
