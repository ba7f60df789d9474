package com.obdero.fitnessapp.friends

/**
 * Who won a completed day / week / month, and where I ranked; derived from the participants'
 * step values for that period.
 */
data class PeriodResult(
    val periodId: String,
    val kind: Kind,
    /** Uids of everyone tied at the top, me first, then by name. */
    val winnerUids: List<String>,
    val winnerNames: List<String>,
    val winnerSteps: Int,
    /** Mine, 1-based; null when I have no value for the period. */
    val myRank: Int?,
    val participants: Int,
    val iWon: Boolean,
) {
    enum class Kind { DAY, WEEK, MONTH }

    /** One participant's view of the period they are being ranked on. */
    data class Person(
        val uid: String,
        val name: String,
        val isMe: Boolean,
        val value: PeriodValue,
    )

    companion object {
        /**
         * The winner of [people], or null when fewer than two of them have a positive step count.
         *
         * Only positive Steps values take part; NoData and NotSynced stay out.
         */
        fun of(
            periodId: String,
            kind: Kind,
            people: List<Person>,
        ): PeriodResult? {
            // Zero counts, NoData and NotSynced are dropped here, so participants counts only
            // positive Steps values.
            val ranked =
                people.mapNotNull { person ->
                    (person.value as? PeriodValue.Steps)?.steps?.takeIf { it > 0 }?.let { person to it }
                }
            // A single positive value has nobody to beat, so no result is produced.
            if (ranked.size < 2) return null
            val best = ranked.maxOf { it.second }
            // Me first among the tied, then by name.
            val winners =
                ranked
                    .filter { it.second == best }
                    .sortedWith(compareByDescending<Pair<Person, Int>> { it.first.isMe }.thenBy { it.first.name.lowercase() })
            // Null when my value was dropped above, which leaves myRank null.
            val mine = ranked.firstOrNull { it.first.isMe }
            // Ties share a rank because only strictly higher counts are ahead. For example, with
            // 900, 900 and 500, both 900s rank 1 and 500 ranks 3.
            val myRank = mine?.let { (_, steps) -> 1 + ranked.count { it.second > steps } }

            return PeriodResult(
                periodId = periodId,
                kind = kind,
                winnerUids = winners.map { it.first.uid },
                winnerNames = winners.map { it.first.name },
                winnerSteps = best,
                myRank = myRank,
                participants = ranked.size,
                iWon = winners.any { it.first.isMe },
            )
        }
    }
}
