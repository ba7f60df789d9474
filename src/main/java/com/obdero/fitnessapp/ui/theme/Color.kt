/*
 * Exposes the active palette's colors as composable getters, so screens take whichever palette an
 * enclosing provider installs and fall back to the default dark palette when there is none.
 * readableOn chooses a content color for a given background between a dark tone and white.
 */
package com.obdero.fitnessapp.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Being static, a new provided value recomposes the whole subtree under the provider instead of
 * only the readers.
 */
val LocalFitPalette = staticCompositionLocalOf { FitSchemes.defaultDarkPalette }

private val ReadableDark = Color(0xFF10152B)

/**
 * Each getter reads the composition local, so it can only be called during composition.
 */
val FitBackground @Composable get() = LocalFitPalette.current.background
val FitSurface @Composable get() = LocalFitPalette.current.surface
val FitSurfaceElevated @Composable get() = LocalFitPalette.current.surfaceElevated
val FitBorder @Composable get() = LocalFitPalette.current.border
val FitTextPrimary @Composable get() = LocalFitPalette.current.textPrimary
val FitTextSecondary @Composable get() = LocalFitPalette.current.textSecondary
val FitTextMuted @Composable get() = LocalFitPalette.current.textMuted
val FitChartMuted @Composable get() = LocalFitPalette.current.chartMuted
val FitAccent @Composable get() = LocalFitPalette.current.accent
val FitOnAccent @Composable get() = LocalFitPalette.current.onAccent
val FitAccentContainer @Composable get() = LocalFitPalette.current.accentContainer
val FitSuccess @Composable get() = LocalFitPalette.current.success
val FitSuccessContainer @Composable get() = LocalFitPalette.current.successContainer
val FitWarning @Composable get() = LocalFitPalette.current.warning
val FitError @Composable get() = LocalFitPalette.current.error
val FitInfo @Composable get() = LocalFitPalette.current.info

/**
 * Not composable, so it works outside composition too.
 */
fun readableOn(background: Color): Color = FitSchemes.contentColorOn(background, ReadableDark, Color.White)
