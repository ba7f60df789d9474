package com.obdero.fitnessapp.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The FitPulse type scale: 12 styles with fixed size ⇄ weight pairings.
 *
 * The static constants leave `color` [Color.Unspecified], so the colour is
 * supplied where the style is applied.
 *
 * Number styles (and [h2]) add the `tnum` OpenType feature for tabular numerals.
 *
 * Use [FitType] from composables for the themed read; use [FitTypeScale]
 * directly in non-composable references.
 */
object FitTypeScale {

    /**
     * Compose passes this string as CSS-style font-feature-settings. "tnum" turns on tabular
     * figures, so every digit gets the same advance width. A changing value, such as 8 becoming
     * 11, then keeps its column and does not jitter sideways. display, number, hero and h2 apply
     * it. A font that lacks the feature ignores it, and the digits keep proportional widths.
     * Removing it from a style that shows live numbers makes those numbers shift as they update.
     */
    private const val TABULAR = "tnum"

    /** Numbers Bold / 56 — big stat hero. */
    val display = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.numbers,
        fontWeight = FontWeight.Bold,
        fontSize = 56.sp,
        lineHeight = 58.sp,
        fontFeatureSettings = TABULAR,
    )

    /** Numbers Bold / 36 — secondary number callout. */
    val number = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.numbers,
        fontWeight = FontWeight.Bold,
        fontSize = 36.sp,
        lineHeight = 38.sp,
        fontFeatureSettings = TABULAR,
    )

    /** Numbers Bold / 84 — dashboard hero (tabular). */
    val hero = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.numbers,
        fontWeight = FontWeight.Bold,
        fontSize = 84.sp,
        lineHeight = 86.sp,
        fontFeatureSettings = TABULAR,
    )

    /** Tier font / 32 Black — tier names. */
    val tier = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.tier,
        fontWeight = FontWeight.Black,
        fontSize = 32.sp,
        lineHeight = 34.sp,
        letterSpacing = 1.sp,
    )

    /** Sans / 28 Bold / -0.4 — screen titles, section heroes. */
    val h1 = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.4).sp,
    )

    /** Sans / 22 SemiBold — card titles, metric tiles. */
    val h2 = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.2).sp,
        fontFeatureSettings = TABULAR,
    )

    /** Sans / 17 SemiBold — list row titles, sheet headers. */
    val h3 = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp,
    )

    /** Sans / 15 Regular — default body text. */
    val body = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    )

    /** Sans / 13 Regular — captions, helper text. */
    val caption = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )

    /** Sans / 13 SemiBold — buttons, button-like metadata. */
    val label = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.1.sp,
    )

    /** Sans / 13 Bold / +2 letterspace — eyebrow labels. */
    val eyebrow = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 2.sp,
    )

    /** Sans / 11 SemiBold — micro page indicators. */
    val micro = TextStyle(
        color = Color.Unspecified,
        fontFamily = FitFonts.sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.6.sp,
    )
}
