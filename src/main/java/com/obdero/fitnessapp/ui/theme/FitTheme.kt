/*
 * Turns the chosen accent and mode into colours and provides them to the tree. fitColors builds a
 * palette, either from the system's dynamic scheme or from a seed colour, and derives the Material
 * scheme from it. FitnessappTheme picks dark or light, remembers those colours and provides the
 * palette, an adjusted density and a touch size around MaterialTheme. The lower-case getters at
 * the end return the Color.kt values.
 */
package com.obdero.fitnessapp.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.ThemeMode

/** The Material type roles that [FitType] reads, filled from [FitTypeScale]. */
private val FitTypography = Typography(
    displayLarge = FitTypeScale.display,
    displaySmall = FitTypeScale.number,
    headlineMedium = FitTypeScale.h1,
    headlineSmall = FitTypeScale.h2,
    titleMedium = FitTypeScale.h3,
    bodyMedium = FitTypeScale.body,
    bodySmall = FitTypeScale.caption,
    labelMedium = FitTypeScale.label,
    labelSmall = FitTypeScale.micro,
)

/**
 * The palette and Material scheme for [accent] in light or dark mode. DYNAMIC takes the
 * wallpaper colours (Android 12+; older versions fall back to LAVENDER through
 * [AccentColor.resolved]).
 */
fun Context.fitColors(accent: AccentColor, dark: Boolean): FitColors {
    // The SDK level is passed in so that resolved can apply the fallback for accents the running
    // Android can't offer.
    val resolved = accent.resolved(Build.VERSION.SDK_INT)
    val palette = if (resolved == AccentColor.DYNAMIC) {
        // The dynamic palette is read back from the system's scheme for the current mode.
        FitSchemes.fromScheme(if (dark) dynamicDarkColorScheme(this) else dynamicLightColorScheme(this), dark)
    } else {
        FitSchemes.palette(Color(resolved.seed), dark)
    }
    // The Material scheme is built from the palette, so Material components and palette roles use
    // the same colours.
    return FitColors(palette, FitSchemes.colorScheme(palette))
}

/**
 * The app theme: light, dark or the system's choice, coloured from [accent]. Larger controls
 * scale text by 15% and raise the minimum touch target to 56dp.
 */
@Composable
fun FitnessappTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    accent: AccentColor = AccentColor.LAVENDER,
    largerControls: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val context = LocalContext.current
    // Rebuilt only when context, accent or mode changes; toggling larger controls keeps the cached
    // colours.
    val colors = remember(context, accent, dark) { context.fitColors(accent, dark) }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalFitPalette provides colors.palette,
        LocalDensity provides if (largerControls) Density(density.density, density.fontScale * 1.15f) else density,
        LocalMinimumInteractiveComponentSize provides if (largerControls) 56.dp else 48.dp,
    ) {
        MaterialTheme(colorScheme = colors.scheme, typography = FitTypography, content = content)
    }
}

// The lower-case names most screens use for the colours in Color.kt (they live in this file so
// their getters don't clash with the capitalised ones on the JVM).
val fitBackground @Composable get() = FitBackground
val fitSurface @Composable get() = FitSurface
val fitSurfaceElevated @Composable get() = FitSurfaceElevated
val fitBorder @Composable get() = FitBorder
val fitTextPrimary @Composable get() = FitTextPrimary
val fitTextSecondary @Composable get() = FitTextSecondary
val fitTextMuted @Composable get() = FitTextMuted
val fitAccent @Composable get() = FitAccent
val fitOnAccent @Composable get() = FitOnAccent
val fitSuccess @Composable get() = FitSuccess
val fitWarning @Composable get() = FitWarning
val fitError @Composable get() = FitError
val fitInfo @Composable get() = FitInfo
