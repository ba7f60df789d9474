package com.obdero.fitnessapp.ui.brand

import java.text.BreakIterator
import java.util.Locale

/**
 * Splits a string into grapheme clusters via a [BreakIterator] fixed to [Locale.ROOT], so matras
 * and joined clusters stay whole regardless of the device locale.
 */
internal object Graphemes {
    fun split(text: String): List<String> {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        val clusters = ArrayList<String>()
        var start = iterator.first()
        // Each cluster runs from the previous boundary to the next, and start trails the last one.
        // Empty text yields an empty list.
        generateSequence { iterator.next() }
            .takeWhile { it != BreakIterator.DONE }
            .forEach { end ->
                clusters.add(text.substring(start, end))
                start = end
            }
        return clusters
    }
}
