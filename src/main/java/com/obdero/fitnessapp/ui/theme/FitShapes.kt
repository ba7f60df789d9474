package com.obdero.fitnessapp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii: tiles and chips, inner cards, cards and sheets. */
object FitRadius {
    val Small = 8.dp
    val Medium = 12.dp
    val Large = 20.dp
}

/**
 * Corner shapes built from the [FitRadius] tokens; [pill] is fully rounded.
 */
object FitShapes {
    val small = RoundedCornerShape(FitRadius.Small)
    val medium = RoundedCornerShape(FitRadius.Medium)
    val large = RoundedCornerShape(FitRadius.Large)
    /**
     * Fifty percent turns each short side into a semicircle at any height.
     */
    val pill = RoundedCornerShape(percent = 50)
}
