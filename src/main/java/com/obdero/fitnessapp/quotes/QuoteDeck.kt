package com.obdero.fitnessapp.quotes

import kotlin.random.Random

/**
 * Anti-repeat rotation. Every quote shows once before any repeat; the same quote never shows
 * twice in a row; the deck reshuffles when the set of keys changes (fingerprint drift).
 */
object QuoteDeck {
    fun fingerprint(keys: Collection<String>): String =
        sha256(keys.sorted().joinToString("\n")).take(16)

    /** Returns the next quote key to show plus updated deck state. */
    fun next(state: DeckState?, keys: List<String>, random: Random): Pair<String, DeckState> {
        // An empty key list throws IllegalArgumentException.
        require(keys.isNotEmpty()) { "No quotes" }
        val fp = fingerprint(keys)
        // Comparing sets backs up the truncated fingerprint. Since fingerprint sorts keys, a
        // reordered key list alone keeps the deck.
        val fresh = state == null || state.fingerprint != fp || state.order.toSet() != keys.toSet()
        var base = if (fresh) DeckState(shuffle(keys, state?.lastShown, random), 0, fp, state?.lastShown) else state!!
        // Every slot has been shown, so reshuffle, again keeping lastShown out of slot 0.
        if (base.position >= base.order.size) {
            base = base.copy(order = shuffle(keys, base.lastShown, random), position = 0)
        }
        val key = base.order[base.position]
        return key to base.copy(position = base.position + 1, lastShown = key)
    }

    /** Shuffle, then move the previously shown quote out of slot 0 so the deck never starts with it. */
    private fun shuffle(keys: List<String>, avoidFirst: String?, random: Random): List<String> {
        val order = keys.shuffled(random).toMutableList()
        // With a single key, repeating it is unavoidable.
        if (order.size > 1 && order[0] == avoidFirst) {
            // j is in 1 until size, so the swap never leaves lastShown at slot 0.
            val j = 1 + random.nextInt(order.size - 1)
            order[0] = order[j].also { order[j] = order[0] }
        }
        return order
    }
}
