package com.obdero.fitnessapp.share

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.obdero.fitnessapp.R

/**
 * Typefaces used on the share card, loaded from the app's bundled fonts with
 * system typefaces as a fallback.
 */
class ShareFonts(
    val title: Typeface, // headlines & titles
    val number: Typeface, // display numerals for stats and big values
    val regular: Typeface,
    val medium: Typeface,
    val semibold: Typeface,
) {
    companion object {
        /**
         * Fallback set: the title, number and semibold slots use the bold system face, and the
         * regular and medium slots use the plain one.
         */
        val SYSTEM =
            ShareFonts(
                Typeface.DEFAULT_BOLD,
                Typeface.DEFAULT_BOLD,
                Typeface.DEFAULT,
                Typeface.DEFAULT,
                Typeface.DEFAULT_BOLD,
            )

        /**
         * Each slot loads on its own, so a missing font falls back only for that slot.
         */
        fun load(context: Context): ShareFonts =
            ShareFonts(
                // Big Shoulders Display (Black) for titles.
                title = loadFont(context, R.font.big_shoulders_display_black, SYSTEM.title),
                // Big Shoulders Display Extra-Bold for big stats and numerals.
                number = loadFont(context, R.font.big_shoulders_display_extrabold, SYSTEM.number),
                // Instrument Sans for body text.
                regular = loadFont(context, R.font.instrument_sans_regular, SYSTEM.regular),
                medium = loadFont(context, R.font.instrument_sans_medium, SYSTEM.medium),
                semibold = loadFont(context, R.font.instrument_sans_semibold, SYSTEM.semibold),
            )

        /** Loads a font resource, returning [fallback] if it is missing or fails to load. */
        private fun loadFont(
            context: Context,
            id: Int,
            fallback: Typeface,
        ): Typeface = runCatching { ResourcesCompat.getFont(context, id) }.getOrNull() ?: fallback
    }
}
