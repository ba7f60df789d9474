package com.obdero.fitnessapp.coach

import com.obdero.fitnessapp.quotes.Quote
import kotlin.random.Random

/**
 * Decides WHAT the coach says for each milestone. On the [CoachStyle.ANIME]
 * style each line is the next quote from a shuffled deck of [quotes] no longer
 * than [MAX_SPOKEN_CHARS]; otherwise, or with no usable quotes, a calm
 * built-in line is used.
 */
class CoachScript(
    private val style: CoachStyle,
    quotes: List<Quote>,
    private val random: Random = Random.Default,
) {
    /**
     * Shuffled once, so the order stays fixed for the life of this script. A seeded random gives
     * the same deck and the same calm picks every time.
     */
    private val deck = quotes.filter { it.text.length <= MAX_SPOKEN_CHARS }.shuffled(random)
    private var next = 0

    fun lineFor(milestone: Milestone): CoachLine {
        val title = titleOf(milestone)
        // If no quote fits the length limit, the anime style falls back to calm lines.
        return if (style == CoachStyle.ANIME && deck.isNotEmpty()) {
            // Cycles through the deck. Once every quote is used, they repeat in the same order.
            val quote = deck[next++ % deck.size]
            val who = quote.character
            CoachLine(
                title = title,
                spoken = if (who != null) "$who says: ${quote.text}" else quote.text,
                shown = quote.text,
                credit = quote.attribution,
            )
        } else {
            // Calm lines carry no credit, and the spoken and shown text are the same.
            calm(milestone).let { CoachLine(title, it, it) }
        }
    }

    // --- titles -----------------------------------------------------------------

    private fun titleOf(m: Milestone): String = when (m) {
        Milestone.Start -> "Let's go"
        is Milestone.Progress -> if (m.quarter == 2) "Halfway" else "${m.quarter * 25}% done"
        is Milestone.Interval -> "${m.minutes} minutes"
        Milestone.LastMinute -> "Last minute"
        Milestone.Finish -> "Session done"
    }

    // --- calm style -------------------------------------------------------------

    private fun calm(m: Milestone): String = when (m) {
        Milestone.Start -> pick(
            "Here we go. Start easy and find your rhythm.",
            "Nice and steady. Settle into a pace you can keep.",
        )
        is Milestone.Progress -> when (m.quarter) {
            1 -> "A quarter of the way. Breathe and keep it smooth."
            2 -> "Halfway there. You're doing well."
            else -> "Three quarters done. Stay relaxed and steady."
        }
        is Milestone.Interval -> pick(
            "${m.minutes} minutes in. Nice, steady work.",
            "${m.minutes} minutes done. Keep your breathing easy.",
        )
        Milestone.LastMinute -> "One minute left. Finish the way you started."
        Milestone.Finish -> "That's the session. Well done. Take a moment to breathe."
    }

    private fun pick(vararg options: String): String = options[random.nextInt(options.size)]

    companion object {
        /** Quotes longer than this are left out of the deck. */
        const val MAX_SPOKEN_CHARS = 100

        /** Quote tags for the anime style. */
        val ANIME_TAGS = listOf("training", "limits", "never give up")
    }
}
