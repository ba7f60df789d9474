package com.obdero.fitnessapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * The full FitPulse type scale as composable-reading accessors.
 *
 * Most styles are read from the active Material 3 [MaterialTheme.typography];
 * [hero], [tier] and [eyebrow] come straight from the static [FitTypeScale]
 * constants.
 */
object FitType {

    /** Big stat numbers; the theme's displayLarge. */
    val display: TextStyle
        /**
         * Follows the enclosing MaterialTheme, so edits to FitTypeScale.display reach this only if
         * that theme's typography is built from it.
         */
        @Composable get() = MaterialTheme.typography.displayLarge

    /** Secondary number callout; the theme's displaySmall. */
    val number: TextStyle
        @Composable get() = MaterialTheme.typography.displaySmall

    /** Tabular / 84 Bold — dashboard hero. */
    val hero: TextStyle
        @Composable get() = FitTypeScale.hero

    /** Tier name / 32 Black. */
    val tier: TextStyle
        /**
         * Static constant, unaffected by the theme's typography.
         */
        @Composable get() = FitTypeScale.tier

    /** Screen titles, section heroes; the theme's headlineMedium. */
    val h1: TextStyle
        @Composable get() = MaterialTheme.typography.headlineMedium

    /** Card titles, metric tiles; the theme's headlineSmall. */
    val h2: TextStyle
        @Composable get() = MaterialTheme.typography.headlineSmall

    /** List row titles, sheet headers; the theme's titleMedium. */
    val h3: TextStyle
        @Composable get() = MaterialTheme.typography.titleMedium

    /** Default body text; the theme's bodyMedium. */
    val body: TextStyle
        @Composable get() = MaterialTheme.typography.bodyMedium

    /** Captions, helper text; the theme's bodySmall. */
    val caption: TextStyle
        @Composable get() = MaterialTheme.typography.bodySmall

    /** Buttons, button-like metadata; the theme's labelMedium. */
    val label: TextStyle
        @Composable get() = MaterialTheme.typography.labelMedium

    /** Sans / 13 Bold / +2 letterspace — eyebrow labels. */
    val eyebrow: TextStyle
        /**
         * Static like hero and tier, so the 2 sp letterspacing holds whatever typography the theme
         * supplies.
         */
        @Composable get() = FitTypeScale.eyebrow

    /** Micro page indicators; the theme's labelSmall. */
    val micro: TextStyle
        /**
         * Themed read, unlike eyebrow, which shares a similar label role but is static.
         */
        @Composable get() = MaterialTheme.typography.labelSmall
}
