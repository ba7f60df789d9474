package com.obdero.fitnessapp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Corner shapes built from the [FitRadius] tokens; [Pill] is fully rounded.
 */
object FitShapes {
    val Small = RoundedCornerShape(FitRadius.Small)
    val Medium = RoundedCornerShape(FitRadius.Medium)
    val Large = RoundedCornerShape(FitRadius.Large)
    /**
     * Fifty percent turns each short side into a semicircle at any height.
     */
    val Pill = RoundedCornerShape(percent = 50)
}
