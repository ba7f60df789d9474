/*
 * Checks the pure maths behind share cards. ShareGeometry fits a latitude/longitude route into a
 * box and decides whether a route is big enough to draw. It crops a photo to cover a target size
 * around a focus point, moves that focus by a drag and picks a bitmap sample size.
 */
package com.obdero.fitnessapp.share

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareGeometryTest {
    @Test fun routeIsAspectFittedAndCentredInTheBox() {
        // A north-south line at the equator: 0.01 degrees tall, no width.
        val route = listOf(0.0 to 10.0, 0.005 to 10.0, 0.01 to 10.0)
        val points = ShareGeometry.fitRoute(route, Box(0f, 0f, 200f, 100f))
        // With no width, the 0.01° height sets the scale and fills the 100 px height. x lands at
        // the box centre, 100. The southern start sits at the bottom, y 100.
        assertEquals(listOf(100f to 100f, 100f to 0f), points)   // north up, middle point simplified away
        assertTrue(ShareGeometry.isDrawable(route))
        // A route this short is not drawable.
        assertFalse(ShareGeometry.isDrawable(listOf(0.0 to 10.0, 0.0001 to 10.0)))
    }

    @Test fun photoIsCoverCroppedAroundItsFocus() {
        // Covering 1080×1920 from 4000×3000 scales by 1920/3000 = 0.64, which makes the photo 2560
        // px wide. That leaves a 1080/0.64 = 1687.5 px source slice, centred at 2000, from 1156.25
        // to 2843.75.
        assertEquals(Box(1156.25f, 0f, 2843.75f, 3000f), ShareGeometry.photoCrop(SharePhoto(4000, 3000), 1080, 1920))
        // A focus beyond 1 is held at the edge, so the slice ends at 4000 and starts at 4000 −
        // 1687.5 = 2312.5.
        assertEquals(Box(2312.5f, 0f, 4000f, 3000f), ShareGeometry.photoCrop(SharePhoto(4000, 3000, focusX = 2f), 1080, 1920))
        val dragged = ShareGeometry.dragFocus(SharePhoto(4000, 3000), 1080, 1920, dxPx = 200f, dyPx = 50f)
        // A drag of 200 px to the right moves the focus left by 200 over the 2560 − 1080 = 1480 px
        // of horizontal overflow.
        assertEquals(0.5f - 200f / (4000 * 0.64f - 1080), dragged.focusX, 1e-4f)
        assertEquals(0.5f, dragged.focusY, 0f)   // no vertical overflow
        assertEquals(2, ShareGeometry.sampleSize(4000, 3000))
    }
}
