package com.obdero.fitnessapp.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale in multiples of 4dp. */
object FitSpacing {
    val Xs = 4.dp
    val S = 8.dp
    val M = 12.dp
    val L = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp

    /**
     * Aliases Xl (20dp), so changing Xl also moves the screen-side inset.
     */
    val ScreenSide = Xl
}
