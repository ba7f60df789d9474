/*
 * Checks username choice against the shared claims. A name another account has already claimed is
 * refused with a message, while a free name is claimed and saved to this account's profile, and
 * the friends page then shows it. pickNewUsername returns the error text on refusal and null on
 * success.
 */
package com.obdero.fitnessapp.ui.friends

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A taken username is refused, a free one claimed and shown on the friends page. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UsernameAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun takenUsernameIsRefusedAndAFreeOneClaimed() {
        val me = signedInWithProfile("Ada Lovelace <ada.name@example.com>")
        val pal = accountSession("pal-name")
        runBlocking { pal.usernameClaims.claim(pal.uid, "palname") }
        assertEquals("That username is taken", runBlocking { me.pickNewUsername("palname") })
        assertEquals(null, runBlocking { me.pickNewUsername("adaname") })
        // The lookup returns the owner's uid paired with the name, which shows the claim is
        // recorded under this account.
        assertEquals(me.uid to "adaname", runBlocking { me.usernameClaims.lookup("adaname") })
        assertEquals("adaname", runBlocking { me.userProfileRepository.getProfile()!!.username })
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "friends"))
        // The friends page must show the new name with an @ prefix.
        compose.waitForText("You are @adaname")
    }
}
