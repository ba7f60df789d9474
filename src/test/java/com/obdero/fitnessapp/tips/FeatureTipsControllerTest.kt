/*
 * Checks FeatureTipsController over a PrefsFirstRunStore on the Robolectric app. Only one tip is
 * active at a time. Dismissing the active tip records it as seen, so a controller built later
 * won't show it. blocked stops any tip from showing, and showAgain lets seen tips show once more.
 */
package com.obdero.fitnessapp.tips

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.firstrun.PrefsFirstRunStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeatureTipsControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun eachTipShowsOnceAcrossLaunchesUntilShownAgain() {
        val tips = FeatureTipsController(PrefsFirstRunStore(app))
        assertTrue(tips.tryShow(FeatureTip.ROUTE))
        assertFalse(tips.tryShow(FeatureTip.LEVELS))            // one at a time
        // Dismissing a tip that isn't active leaves the active one in place.
        tips.dismiss(FeatureTip.LEVELS)                          // stale dismiss is ignored
        assertEquals(FeatureTip.ROUTE, tips.active)
        tips.dismiss(FeatureTip.ROUTE)
        assertNull(tips.active)

        // A new controller over the same preferences acts as the next launch.
        val nextLaunch = FeatureTipsController(PrefsFirstRunStore(app))
        assertFalse(nextLaunch.tryShow(FeatureTip.ROUTE))
        nextLaunch.blocked = true
        // LEVELS was never seen, so only blocked keeps it from showing.
        assertFalse(nextLaunch.tryShow(FeatureTip.LEVELS))
        nextLaunch.blocked = false
        nextLaunch.showAgain()
        assertTrue(nextLaunch.tryShow(FeatureTip.ROUTE))
    }
}
