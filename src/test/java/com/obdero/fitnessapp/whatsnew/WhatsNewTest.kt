/*
 * Drives WhatsNew against the SharedPreferences-backed store. A fresh install records its version
 * without showing notes. An upgrade shows the current version's notes once, and only when the app
 * starts at Home. The stored version never goes down.
 */
package com.obdero.fitnessapp.whatsnew

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhatsNewTest {
    private val store = PrefsSeenVersionStore(ApplicationProvider.getApplicationContext())

    @Test fun freshInstallIsNeverShownItsOwnNotes() {
        val first = WhatsNew(store, currentVersionCode = 3, freshInstall = true)
        first.onAppStart()
        assertNull(first.onLaunch(startedAtHome = true))
        assertEquals(3, store.lastSeenVersionCode)
    }

    @Test fun anUpgradeShowsItsNoteOnceAndOnlyOnHome() {
        store.lastSeenVersionCode = 2
        val upgraded = WhatsNew(store, currentVersionCode = 3, freshInstall = false)
        assertEquals(ReleaseNotes.forVersion(3), upgraded.onLaunch(startedAtHome = true))
        upgraded.markShown()
        assertNull(upgraded.onLaunch(startedAtHome = true))

        // Away from Home the version is recorded silently; a downgrade never moves it back.
        store.lastSeenVersionCode = 2
        // Started away from Home, the 2 → 3 upgrade returns no note but still stores 3.
        assertNull(upgraded.onLaunch(startedAtHome = false))
        assertEquals(3, store.lastSeenVersionCode)
        WhatsNew(store, currentVersionCode = 2, freshInstall = false).markShown()
        assertEquals(3, store.lastSeenVersionCode)
    }
}
