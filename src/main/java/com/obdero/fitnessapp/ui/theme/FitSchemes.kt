package com.obdero.fitnessapp.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.cbrt

/**
 * Builds [FitPalette]s and the matching Material3 [ColorScheme]s.
 *
 * A palette comes either from an accent seed plus the built-in dark or light
 * base, or from an existing Material3 [ColorScheme] whose roles are adjusted
 * until they are readable on that scheme's surfaces.
 */
object FitSchemes {
    /** Minimum contrast for body-size text on a surface (WCAG AA). */
    const val MIN_TEXT_CONTRAST = 4.5

    /** Minimum contrast for graphical (non-text) parts like chart strokes. */
    const val MIN_GRAPHIC_CONTRAST = 3.0

    // --- accent-tone targets for the seed derivation --------------------------
    //
    // The seed is mapped into a fixed tone band per mode instead of being shown
    // raw, so that a very light or very dark seed still gives an accent that
    // contrasts with the mode's surfaces and its on-accent colour.

    /** The default accent seed. */
    val Lavender = Color(0xFFB9C3FF)

    /** The built-in dark base: neutral surfaces, text and state colours. */
    private val darkBase = Base(
        background = Color(0xFF0E1015),
        surface = Color(0xFF171A21),
        surfaceElevated = Color(0xFF20242D),
        border = Color(0xFF2A2D35),
        textPrimary = Color(0xFFF2F4F8),
        textSecondary = Color(0xFFA9AFBD),
        textMuted = Color(0xFF8C93A4),
        chartMuted = Color(0xFF656C7D),
        success = Color(0xFF4ADE80),
        successContainer = Color(0xFF15301F),
        warning = Color(0xFFFFA552),
        error = Color(0xFFFF6B6B),
        info = Color(0xFF6CB2FF),
        ink = Color(0xFF10152B),
    )

    /** The built-in light base: neutral surfaces, text and state colours. */
    private val lightBase = Base(
        background = Color(0xFFF6F7FB),
        surface = Color(0xFFFFFFFF),
        surfaceElevated = Color(0xFFEEF0F6),
        border = Color(0xFFE1E4EC),
        textPrimary = Color(0xFF12162B),
        textSecondary = Color(0xFF474D63),
        textMuted = Color(0xFF5F6579),
        chartMuted = Color(0xFF8B91A3),
        success = Color(0xFF126E36),
        successContainer = Color(0xFFDCF5E5),
        warning = Color(0xFF9A4508),
        error = Color(0xFFC62828),
        info = Color(0xFF1D64C8),
        ink = Color(0xFF12162B),
    )

    /** The dark palette for the default [Lavender] seed, built on first use. */
    val defaultDarkPalette: FitPalette by lazy { palette(Lavender, true) }

    /** The tonal palette for a [seed] accent on the dark or light base. */
    fun palette(seed: Color, dark: Boolean): FitPalette {
        // Only neutrals, state colours and ink come from the base; the accent and container tint
        // are derived from the seed.
        val base = if (dark) darkBase else lightBase
        val (hue, saturation) = hueSaturation(seed)
        // The seed's tone (CIE L*) decides whether it already sits inside the mode's band.
        val tone = tone(seed)

        val accent =
            if (dark) {
                // Keep the accent inside the 62–82 tone band so it stands out on
                // the dark surfaces; seeds already in the band are used as-is.
                if (tone in 62.0..82.0) seed else toned(hue, saturation, tone.coerceIn(62.0, 82.0))
            } else {
                // Very light seeds lose some saturation before being pulled into
                // the 30–43 tone band used on light surfaces.
                val calmSaturation = if (tone > 70.0) saturation * 0.55f else saturation
                // An in-band seed is returned unchanged, keeping its exact hue and saturation;
                // only out-of-band seeds are re-toned.
                if (tone in 30.0..43.0) {
                    seed
                } else {
                    toned(hue, calmSaturation, tone.coerceIn(30.0, 43.0))
                }
            }
        // Whichever of the base ink and white contrasts more with the accent.
        val onAccent = contentColorOn(accent, base.ink, Color.White)

        // Container tint from the seed hue: a muted dark tone in dark mode, a
        // pale tone in light mode.
        val calm = if (!dark) 0.8f * saturation else 0.5f * saturation
        // Fixed tones: 92 (near-white) in light mode, 22 (near-black) in dark mode. colorScheme
        // draws textPrimary on this container.
        val tint = if (!dark) toned(hue, calm, 92.0) else toned(hue, calm, 22.0)

        return FitPalette(
            isDark = dark,
            background = base.background,
            surface = base.surface,
            surfaceElevated = base.surfaceElevated,
            border = base.border,
            textPrimary = base.textPrimary,
            textSecondary = base.textSecondary,
            textMuted = base.textMuted,
            chartMuted = base.chartMuted,
            accent = accent,
            onAccent = onAccent,
            accentContainer = tint,
            success = base.success,
            successContainer = base.successContainer,
            warning = base.warning,
            error = base.error,
            info = base.info,
        )
    }

    /**
     * Build a palette from a Material3 [ColorScheme]. Text, accent and state
     * roles are shifted in tone until they clear [MIN_TEXT_CONTRAST] on the
     * scheme's surfaces, and the chart colour clears [MIN_GRAPHIC_CONTRAST].
     * Success, warning, error and info start from the built-in base colours.
     */
    fun fromScheme(scheme: ColorScheme, dark: Boolean): FitPalette {
        // Here the base supplies only the four state colours; all neutrals come from the scheme.
        val base = if (dark) darkBase else lightBase
        // Every role must clear AA on *all* of these — they're the surfaces a
        // role is drawn over.
        val backgrounds = listOf(scheme.surface, scheme.surfaceContainer, scheme.surfaceContainerHighest)
        // On a dark scheme roles move lighter to gain contrast, on a light scheme darker.
        fun readable(role: Color) = ensureContrast(role, backgrounds, MIN_TEXT_CONTRAST, dark)
        // onAccent moves the other way (!dark) because it sits on the accent, not on the surfaces.
        // chartMuted is checked only against surfaceContainer.
        val accent = readable(scheme.primary)
        return FitPalette(
            isDark = dark,
            background = scheme.surface,
            surface = scheme.surfaceContainer,
            surfaceElevated = scheme.surfaceContainerHighest,
            border = scheme.outlineVariant,
            textPrimary = readable(scheme.onSurface),
            textSecondary = readable(scheme.onSurfaceVariant),
            textMuted = readable(scheme.outline),
            chartMuted = ensureContrast(scheme.outline, listOf(scheme.surfaceContainer), MIN_GRAPHIC_CONTRAST, dark),
            accent = accent,
            onAccent = ensureContrast(scheme.onPrimary, listOf(accent), MIN_TEXT_CONTRAST, !dark),
            accentContainer = scheme.primaryContainer,
            success = readable(base.success),
            successContainer = scheme.secondaryContainer,
            warning = readable(base.warning),
            error = readable(base.error),
            info = readable(base.info),
        )
    }

    /** Render a [FitPalette] to a Material3 [ColorScheme] for the active mode. */
    fun colorScheme(p: FitPalette): ColorScheme {
        // Each on-colour is the fixed dark ink or white, whichever contrasts more; on a tie the
        // dark ink wins.
        val onWarning = contentColorOn(p.warning, Color(0xFF2A1F00), Color.White)
        val onSuccess = contentColorOn(p.success, Color(0xFF062414), Color.White)
        val onError = contentColorOn(p.error, Color.Black, Color.White)
        // Both branches map the same roles except surfaceContainerLowest, which is background in
        // dark mode and surface in light mode.
        return if (p.isDark) {
            darkColorScheme(
                primary = p.accent,
                onPrimary = p.onAccent,
                primaryContainer = p.accentContainer,
                onPrimaryContainer = p.textPrimary,
                secondary = p.success,
                onSecondary = onSuccess,
                secondaryContainer = p.successContainer,
                onSecondaryContainer = p.success,
                tertiary = p.warning,
                onTertiary = onWarning,
                background = p.background,
                onBackground = p.textPrimary,
                surface = p.background,
                onSurface = p.textPrimary,
                surfaceVariant = p.surface,
                onSurfaceVariant = p.textSecondary,
                error = p.error,
                onError = onError,
                outline = p.border,
                outlineVariant = p.border,
                surfaceContainerLowest = p.background,
                surfaceContainerLow = p.surface,
                surfaceContainer = p.surface,
                surfaceContainerHigh = p.surfaceElevated,
                surfaceContainerHighest = p.surfaceElevated,
            )
        } else {
            lightColorScheme(
                primary = p.accent,
                onPrimary = p.onAccent,
                primaryContainer = p.accentContainer,
                onPrimaryContainer = p.textPrimary,
                secondary = p.success,
                onSecondary = onSuccess,
                secondaryContainer = p.successContainer,
                onSecondaryContainer = p.success,
                tertiary = p.warning,
                onTertiary = onWarning,
                background = p.background,
                onBackground = p.textPrimary,
                surface = p.background,
                onSurface = p.textPrimary,
                surfaceVariant = p.surface,
                onSurfaceVariant = p.textSecondary,
                error = p.error,
                onError = onError,
                outline = p.border,
                outlineVariant = p.border,
                surfaceContainerLowest = p.surface,
                surfaceContainerLow = p.surface,
                surfaceContainer = p.surface,
                surfaceContainerHigh = p.surfaceElevated,
                surfaceContainerHighest = p.surfaceElevated,
            )
        }
    }

    /** Whether [c] clears [minimum] against every background in [backgrounds]. */
    private fun meetsMinimum(backgrounds: List<Color>, minimum: Double, c: Color): Boolean =
        backgrounds.all { bg -> contrast(c, bg) >= minimum }

    /**
     * [color] if it already clears [minimum] on every background; otherwise the
     * first colour of the same hue and saturation, stepping the tone by one
     * towards lighter or darker as [lighter] says, that does.
     */
    fun ensureContrast(color: Color, backgrounds: List<Color>, minimum: Double, lighter: Boolean): Color {
        // Colours that already pass are returned unchanged, so the scheme's own roles survive
        // where possible.
        if (meetsMinimum(backgrounds, minimum, color)) return color

        // Hue and saturation stay fixed, so a grey input (saturation 0) only ever yields greys.
        val (hue, saturation) = hueSaturation(color)
        val start = tone(color)
        var step = start
        // The step is applied before testing, so the start tone is never retried. The last pass
        // clamps to 0 or 100, so at most 101 candidates are tried; for example, start 98 going
        // lighter tries 99, 100, 100.
        while (step in 0.0..100.0) {
            step += if (lighter) 1.0 else -1.0
            val candidate = toned(hue, saturation, step.coerceIn(0.0, 100.0))
            if (meetsMinimum(backgrounds, minimum, candidate)) return candidate
        }
        // The tone range is exhausted: fall back to pure white or black.
        return if (lighter) Color.White else Color.Black
    }

    /** WCAG contrast ratio of two colours. */
    fun contrast(a: Color, b: Color): Double {
        // Relative luminance is 0–1, so the ratio runs from 1 (equal colours) to 21 (black on
        // white: 1.05 / 0.05).
        val la = a.luminance().toDouble()
        val lb = b.luminance().toDouble()
        // Argument order does not matter, because the lighter colour always goes on top.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** The better-contrast of two content colours over [background]. */
    fun contentColorOn(background: Color, dark: Color, light: Color): Color =
        if (contrast(dark, background) >= contrast(light, background)) dark else light

    /** CIE L* perceptual lightness 0–100. */
    fun tone(color: Color): Double {
        // Worked values: y = 1 gives 100, y = 0.18 gives about 49.5, and y = 0 gives 0.
        val y = color.luminance().toDouble()
        val cut = 216.0 / 24389.0 // the standard CIE threshold on linear luminance
        // Both branches meet at y = cut (about 0.008856), each giving tone 8, so the curve has no
        // jump.
        return if (y <= cut) 24389.0 * y / 27.0 else 116.0 * cbrt(y) - 16.0
    }

    /**
     * The colour on a hue/saturation ray whose CIE L* equals [targetTone].
     *
     * HSL lightness is not perceptual lightness — pure blue reads ~32 where pure
     * yellow reads ~97 — so the HSL lightness is searched by bisection until the
     * resulting tone matches the target; 30 halvings are far below the
     * representable colour step.
     */
    fun toned(hue: Float, saturation: Float, targetTone: Double): Color {
        // HSL lightness 0 is black (tone 0) and 1 is white (tone 100). Each RGB channel rises with
        // lightness along the ray, so tone rises too and the bisection stays bracketed for any
        // target in 0–100.
        var lo = 0f
        var hi = 1f
        // After 30 halvings the bracket is 2^-30, about 9.3e-10, wide.
        repeat(30) {
            val mid = (lo + hi) / 2f
            // A tone below the target means more lightness is needed, so the lower bound moves up.
            if (tone(Color.hsl(hue, saturation, mid)) < targetTone) lo = mid else hi = mid
        }
        return Color.hsl(hue, saturation, (lo + hi) / 2f)
    }

    /** Hue (degrees) + HSL saturation (0–1); achromatic colours return 0 hue. */
    fun hueSaturation(color: Color): Pair<Float, Float> {
        val r = color.red
        val g = color.green
        val b = color.blue
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        // Greys (r = g = b) would divide by zero below, so they return hue 0 and saturation 0.
        if (d == 0f) return 0f to 0f
        val l = (mx + mn) / 2f
        // d > 0 puts l strictly inside 0–1, so the divisor is positive.
        val s = d / (1f - kotlin.math.abs(2f * l - 1f))
        // Ties for the maximum resolve to r first, then g.
        val h = when (mx) {
            // mod keeps the hue non-negative: (g - b) / d = -0.5 becomes 5.5, i.e. 330°.
            r -> 60f * ((g - b) / d).mod(6.0).toFloat()
            g -> 60f * (((b - r) / d) + 2f)
            else -> 60f * (((r - g) / d) + 4f)
        }
        // For channels in 0–1, d never exceeds the divisor, so the coercion only trims float
        // rounding.
        return h to s.coerceIn(0f, 1f)
    }

    /** Hand-written neutral/state constants for a mode + the seed-derivation ink. */
    private class Base(
        val background: Color,
        val surface: Color,
        val surfaceElevated: Color,
        val border: Color,
        val textPrimary: Color,
        val textSecondary: Color,
        val textMuted: Color,
        val chartMuted: Color,
        val success: Color,
        val successContainer: Color,
        val warning: Color,
        val error: Color,
        val info: Color,
        /** Dark content colour offered for labels on the accent. */
        val ink: Color,
    )
}
