package com.obdero.fitnessapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's colour roles for one mode; [FitSchemes] builds it and [LocalFitPalette] provides it.
 */
data class FitPalette(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val chartMuted: Color,
    val accent: Color,
    val onAccent: Color,
    val accentContainer: Color,
    val success: Color,
    val successContainer: Color,
    val warning: Color,
    val error: Color,
    val info: Color,
)
