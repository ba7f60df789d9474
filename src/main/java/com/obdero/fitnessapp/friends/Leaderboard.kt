package com.obdero.fitnessapp.friends

import java.time.LocalDate

/**
 * Pure ranking logic for the leaderboard card and screen.
 */
object Leaderboard {
    /** Max rows the home card shows. */
    const val CARD_ROWS = 3
    /** Text for an entry that hasn't synced today. */
    const val NOT_SYNCED = "not synced today"

    /**
     * Sorts by steps descending (no steps counts as 0), then by `me` above a numeric tie, then name
     * so the order is stable. Competition ranking: equal steps share a rank and the next rank skips (1224).
     */
    fun rank(entries: List<LeaderboardEntry>): List<LeaderboardRow> {
        val sorted = entries.sortedWith(
            compareByDescending<LeaderboardEntry> { it.score() }
                .thenByDescending { it.isMe }
                .thenBy { it.name.lowercase() },
        )
        var rank = 0
        return sorted.mapIndexed { i, e ->
            if (i == 0 || e.score() != sorted[i - 1].score()) rank = i + 1
            LeaderboardRow(rank, e)
        }
    }

    /**
     * The home card's rows: the top [CARD_ROWS], and if the caller is on the board but would land
     * outside it, they replace the last visible slot.
     */
    fun card(entries: List<LeaderboardEntry>): List<LeaderboardRow> {
        val ranked = rank(entries)
        if (ranked.size <= CARD_ROWS) return ranked
        val top = ranked.take(CARD_ROWS)
        val me = ranked.firstOrNull { it.entry.isMe } ?: return top
        // The caller takes the last slot: at rank 7, the card shows the first two rows, then the
        // caller.
        return if (me in top) top else ranked.take(CARD_ROWS - 1) + me
    }

    /**
     * The home card's full row model. With no friends, just [me] (unranked) if present; otherwise
     * the [card] rows of friends plus [me]. Padded with [CardRow.AddFriend] up to [CARD_ROWS].
     */
    fun cardRows(me: LeaderboardEntry?, friends: List<LeaderboardEntry>): List<CardRow> {
        // With no friends, me gets a null rank rather than rank 1.
        val people = if (friends.isEmpty()) listOfNotNull(me?.let { CardRow.Person(null, it) })
            else card(friends + listOfNotNull(me)).map { CardRow.Person(it.rank, it.entry) }
        // coerceAtLeast keeps a negative size from reaching List(), which throws on it.
        return people + List((CARD_ROWS - people.size).coerceAtLeast(0)) { CardRow.AddFriend }
    }

    /**
     * Whether [entry]'s streak badge is shown. Your own positive streak always; a friend's only
     * if its `streakAsOf` date parses and is no older than the day before [today].
     */
    fun showStreak(entry: LeaderboardEntry, today: java.time.LocalDate): Boolean {
        if (entry.streak <= 0) return false
        if (entry.isMe) return true
        val asof = entry.streakAsOf ?: return false
        // A date that isn't ISO yyyy-MM-dd hides the badge instead of throwing.
        val date = runCatching { java.time.LocalDate.parse(asof) }.getOrNull() ?: return false
        // A streak dated yesterday still shows; two days old hides it.
        return !date.isBefore(today.minusDays(1))
    }

    /**
     * Bar fill for a row relative to the leader, in 0..1; 0 when the leader has no steps.
     */
    fun barFraction(steps: Int?, leaderSteps: Int): Float =
        if (leaderSteps > 0) ((steps ?: 0).toFloat() / leaderSteps).coerceIn(0f, 1f) else 0f

    /**
     * Plain-language age of a step count, in buckets: "just now" / "N min ago" / "N h ago".
     */
    fun stepsAge(updatedAt: Long, now: Long): String {
        // A future updatedAt clamps to 0 and reads as just now; 150,000 ms floors to 2 min.
        val min = ((now - updatedAt).coerceAtLeast(0) / 60_000).toInt()
        return when {
            min < 2 -> "just now"
            // Hours floor too, so 119 minutes reads "1 h ago".
            min < 60 -> "$min min ago"
            else -> "${min / 60} h ago"
        }
    }

    /**
     * [stepsAge]'s spoken twin for TalkBack: full words, same buckets.
     */
    fun stepsAgeSpoken(updatedAt: Long, now: Long): String {
        val min = ((now - updatedAt).coerceAtLeast(0) / 60_000).toInt()
        return when {
            min < 2 -> "updated just now"
            min < 60 -> "updated $min minute${if (min == 1) "" else "s"} ago"
            else -> "updated ${min / 60} hour${if (min / 60 == 1) "" else "s"} ago"
        }
    }

    // --- internals --------------------------------------------------------------------------

    /** An entry with no steps ranks as 0. */
    private fun LeaderboardEntry.score(): Int = steps ?: 0
}
