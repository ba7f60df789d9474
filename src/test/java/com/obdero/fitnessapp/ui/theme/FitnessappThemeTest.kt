/*
 * Checks that the app theme moves a real screen between its light and dark palettes. The test
 * builds its own ComponentActivity and sets a Compose tree whose mode is held in state. For each
 * mode it renders the decor view into a bitmap, saves it as a PNG, and compares one pixel with the
 * Lavender scheme's surface colour.
 */
package com.obdero.fitnessapp.ui.theme

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.ui.profile.PickUsernameCard
import com.obdero.fitnessapp.ui.profile.PickUsernamePrompt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes Robolectric really rasterize the views, so the pixel read back from
 * the bitmap is the painted colour.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A plain Application: the theme needs nothing of the app's start.
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = Application::class)
class FitnessappThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun screenTakesTheLightOrDarkPalette() {
        // The mode is held in Compose state, so assigning DARK later recomposes FitnessappTheme in
        // the same activity.
        var mode by mutableStateOf(ThemeMode.LIGHT)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            FitnessappTheme(mode) {
                Box(Modifier.fillMaxSize().background(FitBackground).padding(16.dp)) {
                    PickUsernameCard("bad name!", PickUsernamePrompt(save = { "" }, dismiss = {}))
                }
            }
        }
        // A point inside the card's padding (16dp screen + 1dp border + 16dp card padding, at 2x).
        fun cardPixel(name: String): Int {
            // Looking up the node also waits for Compose to go idle, so the frame drawn next
            // already shows the current mode.
            compose.onNodeWithText("Pick a new username").assertIsDisplayed()
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/screenshots").mkdirs()
            File("target/screenshots/theme-$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // At xhdpi (2x) the card's padding runs from 34 to 66 px from the screen edge, so (50,
            // 50) falls on the card's own background.
            return shot.getPixel(50, 50)
        }
        val light = cardPixel("light")
        mode = ThemeMode.DARK
        val dark = cardPixel("dark")
        // The card is painted in the mode's surface colour, so the two modes differ on screen.
        assertEquals(FitSchemes.palette(FitSchemes.Lavender, dark = false).surface.toArgb(), light)
        assertEquals(FitSchemes.palette(FitSchemes.Lavender, dark = true).surface.toArgb(), dark)
    }
}
