package com.obdero.fitnessapp.ui.streak

import androidx.compose.ui.graphics.Color

/**
 * Opaque ARGB colours; the leading FF byte sets full alpha.
 */
object FlameColors {
    val Top = Color(0xFFFFB627)

    val Bottom = Color(0xFFFF5E0E)

    val Gold = Color(0xFFFFD54F)

    val Ember = Color(0xFFFF8A1F)
}
