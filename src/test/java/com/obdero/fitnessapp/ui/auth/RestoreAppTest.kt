/*
 * Checks that the first sign-in on a fresh install restores the profile saved in the cloud and
 * lands on Home. The setup signs into Firebase Auth with the same Google credential to learn the
 * uid, signs out, and writes a profile document for that uid to Firestore. The app is then
 * launched signed out and signed in through the Google button, and the restored local profile must
 * carry the cloud name.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.GoogleAccountPicker
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RestoreAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun firstSignInOnThisPhoneRestoresTheCloudCopy() {
        val account = "Ada Lovelace <ada.restore@example.com>"
        // The account was set up on another phone, whose profile is in the cloud.
        runBlocking {
            val auth = FirebaseAuth.getInstance()
            // A Google credential built from the account string gives the same uid the app will
            // get when it signs in with that account later.
            val uid = auth.signInWithCredential(GoogleAuthProvider.getCredential(account, null)).await().user!!.uid
            // Signing out here means the app starts at the sign-in screen, as it would on a phone
            // that never signed in.
            auth.signOut()
            val profile = UserProfile(fullName = "Ada from the cloud", username = "ada", heightCm = 168.0, weightKg = 58.0)
            // The document goes to users/{uid}/profile/main, with a serverUpdatedAt field set by
            // the server timestamp on top of the fields CloudModel.profileToCloud produces.
            CloudStore.firestore.collection("users").document(uid).collection("profile").document("main")
                .set(CloudModel.profileToCloud(profile, null) + ("serverUpdatedAt" to FieldValue.serverTimestamp())).await()
        }
        launch()
        compose.waitForText("Continue with Google")
        // Set before the tap, since the picker reads the account when sign-in starts.
        GoogleAccountPicker.account = account
        compose.onNodeWithText("Continue with Google").performClick()

        compose.waitForText("Home")
        // Home being the selected tab, instead of the intro a new account reaches, shows the
        // restored profile was recognised.
        compose.onNodeWithText("Home").assertIsSelected()
        val restored = runBlocking { app.session.userProfileRepository.getProfile() }
        // Reads the profile from the local repository, so it passes only if the cloud copy was
        // written to this phone.
        assertEquals("Ada from the cloud", restored?.fullName)
    }
}
