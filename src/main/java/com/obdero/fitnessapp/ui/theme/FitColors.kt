package com.obdero.fitnessapp.ui.theme

import androidx.compose.material3.ColorScheme

/**
 * A palette together with its Material color scheme.
 */
class FitColors(val palette: FitPalette, val scheme: ColorScheme)
