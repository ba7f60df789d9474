package com.obdero.fitnessapp.data

/**
 * The user-chosen Home layout: the order of the section cards and which are hidden.
 */
data class HomeLayout(
    val order: List<HomeCard> = HomeCard.entries,
    val hidden: Set<HomeCard> = emptySet(),
) {
    val visible: List<HomeCard> get() = order.filter { it !in hidden }

    /** Moves the card at [from] to [to]; out-of-range or equal positions leave the layout unchanged. */
    fun moved(from: Int, to: Int): HomeLayout {
        if (from !in order.indices || to !in order.indices || from == to) return this
        val mutable = order.toMutableList()
        // Index `to` counts in the list after removal, so the card ends up at position `to`:
        // [A,B,C] moved(0, 2) gives [B,C,A].
        mutable.add(to, mutable.removeAt(from))
        return copy(order = mutable)
    }

    fun withVisible(card: HomeCard, visible: Boolean): HomeLayout =
        copy(hidden = if (visible) hidden - card else hidden + card)

    fun orderText(): String = order.joinToString(",") { it.name }

    /**
     * Sorted by ordinal so the same set always yields the same text.
     */
    fun hiddenText(): String = hidden.sortedBy { it.ordinal }.joinToString(",") { it.name }

    companion object {
        private const val OLD_DEFAULT_ORDER = "QUOTE,STEPS,WATER,GOALS,RECENT"

        /** Where a card missing from a saved layout lands. */
        private val PLACED_AFTER = mapOf(HomeCard.FRIENDS to HomeCard.GOALS)

        fun parse(orderText: String?, hiddenText: String?): HomeLayout {
            // A saved order equal to the old default is treated as no saved order.
            val usable = orderText?.takeIf { it.replace(" ", "") != OLD_DEFAULT_ORDER }
            // Unknown names are dropped by names() and repeats by distinct().
            val order = names(usable).distinct().toMutableList()
            // Null, empty, unparseable or old-default order falls back to the default order, but
            // the hidden set is still kept.
            if (order.isEmpty()) return HomeLayout(hidden = names(hiddenText).toSet())
            // Cards missing from the saved order go right after their PLACED_AFTER card when
            // that card is present, otherwise at the end.
            for (card in HomeCard.entries) {
                if (card in order) continue
                // indexOf gives -1 when the anchor card is absent, which sends the card to the
                // end.
                val after = PLACED_AFTER[card]?.let(order::indexOf) ?: -1
                if (after >= 0) order.add(after + 1, card) else order.add(card)
            }
            return HomeLayout(order, names(hiddenText).toSet())
        }

        /**
         * Tokens are trimmed; a null text gives an empty list.
         */
        private fun names(text: String?): List<HomeCard> = (text ?: "")
            .split(',')
            .mapNotNull { token -> HomeCard.entries.firstOrNull { it.name == token.trim() } }
    }
}
