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

    /** A 2dp hairline step, below the 4dp grid. */
    val micro = 2.dp

    // The lower-case names most screens use for the same steps; JvmName keeps each getter apart
    // from its capitalised twin on the JVM.
    @get:JvmName("xs") val xs get() = Xs
    @get:JvmName("s") val s get() = S
    @get:JvmName("m") val m get() = M
    @get:JvmName("l") val l get() = L
    @get:JvmName("xl") val xl get() = Xl
    @get:JvmName("xxl") val xxl get() = Xxl
    @get:JvmName("xxxl") val xxxl get() = Xxxl
    @get:JvmName("screenSide") val screenSide get() = ScreenSide
}
