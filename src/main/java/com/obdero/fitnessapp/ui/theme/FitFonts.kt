package com.obdero.fitnessapp.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.obdero.fitnessapp.R

/**
 * The app's three font families, packaged as resources.
 *
 * - Sans (Instrument Sans)
 * - Numbers (Barlow Condensed)
 * - Tier (Big Shoulders Display)
 */
object FitFonts {
    val sans = FontFamily(
        Font(R.font.instrument_sans_regular, FontWeight.Normal),
        Font(R.font.instrument_sans_medium, FontWeight.Medium),
        Font(R.font.instrument_sans_semibold, FontWeight.SemiBold),
        Font(R.font.instrument_sans_bold, FontWeight.Bold)
    )

    /**
     * Only SemiBold and Bold are bundled. Other requested weights resolve to one of these two.
     */
    val numbers = FontFamily(
        Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
        Font(R.font.barlow_condensed_bold, FontWeight.Bold)
    )

    /**
     * Only the Black weight is bundled, so text using this family should ask for Black.
     */
    val tier = FontFamily(
        Font(R.font.big_shoulders_display_black, FontWeight.Black)
    )
}
