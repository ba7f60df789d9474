/*
 * Checks ShareReadability on a bitmap that is half white and half black. check measures the text
 * colour against the pixels under the stats area and the accent colour against those under the
 * hero area, at a given scale, and flags hard-to-read cases. pixels lists the pixels a box covers
 * once its coordinates are multiplied by the scale.
 */
package com.obdero.fitnessapp.share

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareReadabilityTest {
    @Test fun textOnABackgroundOfItsOwnColourIsHardToRead() {
        // Left half white, right half black.
        val bg = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 50) bg.setPixel(x, y, if (x < 50) Color.WHITE else Color.BLACK)
        val onWhite = Box(0f, 0f, 40f, 50f)
        val onBlack = Box(60f, 0f, 100f, 50f)

        // White text over the black stats area and a black accent over the white hero area both
        // reach the highest contrast.
        val fine = ShareReadability.check(bg, 1f, statsArea = onBlack, heroArea = onWhite, text = Color.WHITE, accent = Color.BLACK)
        // 21 is the top of the WCAG contrast ratio, reached by black against white.
        assertEquals(21.0, fine.text, 1e-6)
        assertFalse(fine.hardToRead)
        // At scale 2 the box maps to x 60–100, y 0–50, all black, where dark grey text has little
        // contrast.
        val clash = ShareReadability.check(bg, 2f, statsArea = Box(30f, 0f, 50f, 25f), heroArea = null, text = Color.rgb(40, 40, 40), accent = Color.RED)
        assertTrue(clash.hardToRead)
        assertEquals(21.0, clash.accent, 0.0)   // no area: nothing to clash with
        // A box of zero size still yields its one pixel, here the bottom-right corner.
        assertEquals(1, ShareReadability.pixels(bg, Box(99f, 49f, 99f, 49f), 1f).size)
        // Scale 10 turns the 1×1 box into 10×10 pixels.
        assertEquals(100, ShareReadability.pixels(bg, Box(1f, 1f, 2f, 2f), 10f).size)
    }
}
