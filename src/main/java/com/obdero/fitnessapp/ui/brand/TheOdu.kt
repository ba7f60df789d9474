package com.obdero.fitnessapp.ui.brand

/**
 * Timeline of the animated wordmark: one word per phase, its letters rolling in and out with a
 * per-letter stagger, and a caption fading with the word.
 */
internal object TheOdu {
    /** Total cycle, ms. */
    const val CYCLE_MS = 14_000L

    /** Each letter's rolling enter/exit window, ms. */
    const val LETTER_MS = 400L

    /** Delay between letters within a word, ms. */
    const val STAGGER_MS = 55L

    /** Meaning-caption fade in/out, ms. */
    const val CAPTION_FADE_MS = 300L

    /**
     * The wordmark, its prefix, and the name in Kannada script.
     */
    const val NAME = "TheODU"
    const val PREFIX = "The"
    const val KANNADA = "ಓಡು"

    /**
     * Phases must stay in start order, the first starting at 0, each beginning where the previous
     * ends, and the last ending at CYCLE_MS (11,000 + 3,000 = 14,000). phaseAt relies on this.
     */
    val phases = listOf(
        Phase("ODU", Script.LATIN, 0, 5_000, true, 1.00f, "KANNADA · THE NAME"),
        Phase("Run", Script.LATIN, 5_000, 3_000, false, 0.76f, "ENGLISH · MEANS RUN"),
        Phase("भाग", Script.DEVANAGARI, 8_000, 3_000, false, 0.88f, "HINDI · MEANS RUN"),
        Phase("धाव", Script.DEVANAGARI, 11_000, 3_000, false, 1.00f, "MARATHI · MEANS RUN"),
    )

    enum class Script { LATIN, DEVANAGARI }

    /**
     * @param emphasis relative scale of the word.
     * @param caption the language-and-meaning line, faded by [captionAlpha].
     */
    class Phase(
        val word: String,
        val script: Script,
        val startMs: Long,
        val holdMs: Long,
        val isName: Boolean,
        val emphasis: Float,
        val caption: String,
    ) {
        val endMs get() = startMs + holdMs

        // Grapheme clusters, never Char-split: a Devanagari matra must enter and exit as one unit.
        val letters: List<String> = Graphemes.split(word)
    }

    fun phaseAt(timeMs: Long): Phase {
        // floorMod keeps negative times within 0 until CYCLE_MS, so the timeline wraps backwards
        // too.
        val t = Math.floorMod(timeMs, CYCLE_MS)
        return phases.last { t >= (it.startMs) }
    }

    /** One letter's drive: [enter] 0→1 rolls in, [exit] 0→1 rolls out; 0 off, 1 fully settled. */
    class LetterTime(val enter: Float, val exit: Float) {
        companion object {
            val HIDDEN = LetterTime(enter = 0f, exit = 0f)
        }
    }

    fun letter(phase: Phase, index: Int, count: Int, timeMs: Long): LetterTime {
        val t = Math.floorMod(timeMs, CYCLE_MS)
        if (t < phase.startMs || t >= phase.endMs) return LetterTime.HIDDEN
        val offset = index * STAGGER_MS
        // Letters exit in entry order, timed so the last one finishes exactly at the phase end.
        val exitStart = phase.endMs - ((count - 1) * STAGGER_MS + LETTER_MS)
        return LetterTime(
            enter = fraction(t - phase.startMs - offset),
            exit = fraction(t - exitStart - offset),
        )
    }

    /**
     * Caption alpha, ramping over [CAPTION_FADE_MS] at each end of the phase; 0 outside it.
     */
    fun captionAlpha(phase: Phase, timeMs: Long): Float {
        val t = Math.floorMod(timeMs, CYCLE_MS)
        if (t < phase.startMs || t >= phase.endMs) return 0f
        val fromIn = (t - phase.startMs) / CAPTION_FADE_MS.toFloat()
        val toOut = (phase.endMs - t) / CAPTION_FADE_MS.toFloat()
        // In a 3,000 ms phase, alpha reaches 1 at 300 ms in and starts falling 300 ms before the
        // end.
        return minOf(fromIn, toOut, 1f).coerceIn(0f, 1f)
    }

    /** Time left until the letters start moving again; 0 while letters are in transit. */
    fun stillForMs(timeMs: Long): Long {
        val t = Math.floorMod(timeMs, CYCLE_MS)
        val phase = phaseAt(t)
        val span = (phase.letters.size - 1) * STAGGER_MS + LETTER_MS
        val from = phase.startMs + span
        val until = phase.endMs - span
        // For "ODU" (3 letters, 0–5,000, span 510), letters are still from 510 to 4,490, so at
        // 1,000 this returns 3,490.
        return if (t < from || t >= until) 0L else until - t
    }

    private fun fraction(elapsedMs: Long): Float =
        (elapsedMs / LETTER_MS.toFloat()).coerceIn(0f, 1f)
}
