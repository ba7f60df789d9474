/*
 * Four fixed, fully opaque ARGB colors grouped under one shared object.
 */
package com.obdero.fitnessapp.ui.streak

import androidx.compose.ui.graphics.Color

object FlameColors {
    val top = Color(0xFFFFB627)

    val bottom = Color(0xFFFF5E0E)

    val gold = Color(0xFFFFD54F)

    val ember = Color(0xFFFF8A1F)
}
