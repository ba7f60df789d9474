package com.obdero.fitnessapp.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Used when background luminance is 0.5 or above. A pure black background has luminance 0 and so
 * gets OduTranslationDark.
 */
private val OduTranslationLight = Color(0xFFB45309)
private val OduTranslationDark = Color(0xFFFF8A2A)

/** Picks the dark-theme colour when the scheme's background is dark. */
val ColorScheme.oduTranslation: Color
    get() = if (background.luminance() < 0.5f) OduTranslationDark else OduTranslationLight
