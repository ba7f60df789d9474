package com.obdero.fitnessapp.friends

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Where I stand among the ranked participants of a period result. Ranking awards need at least
 * two ranked participants and a rank of my own ([counts]).
 */
data class AchievementStanding(
    val participants: Int,
    /** 1-based rank among the ranked participants; null when I'm not ranked or fewer than two are. */
    val myRank: Int?,
    val won: Boolean,
    val last: Boolean,
) {
    /** May any ranking award be raised from this result? */
    val counts: Boolean get() = participants >= 2 && myRank != null

    companion object {
        /** Minimum steps for a participant to be ranked in a period. */
        const val DAY_WEEK_MIN_STEPS = 1_000
        const val MONTH_MIN_STEPS = 5_000

        fun minSteps(kind: PeriodResult.Kind): Int =
            if (kind == PeriodResult.Kind.MONTH) MONTH_MIN_STEPS else DAY_WEEK_MIN_STEPS

        /**
         * Rank the credible participants of a result. A participant is **credible** when they're
         * me or a friend since at or before [periodStart] ([friendsSince], uid → friends-since
         * instant). Of those, only step results reaching the kind's minimum are ranked. Ties share
         * the better rank; I win at rank 1 and am last when ranked below someone with nobody
         * below me.
         */
        fun of(
            kind: PeriodResult.Kind,
            people: List<PeriodResult.Person>,
            friendsSince: Map<String, Long?>,
            periodStart: Long,
        ): AchievementStanding {
            val min = minSteps(kind)
            // A uid missing from friendsSince, or with no known time, is not credible, and a
            // friends-since equal to periodStart still is.
            val credible = people.filter { person ->
                person.isMe || friendsSince[person.uid].let { since -> since != null && since <= periodStart }
            }
            val steps = credible.mapNotNull { person ->
                when (val value = person.value) {
                    is PeriodValue.Steps ->
                        if (value.steps >= min) person to value.steps else null
                    else -> null
                }
            }
            val mine = steps.firstOrNull { it.first.isMe }?.second
            // With fewer than two ranked, or me unranked, the count is still reported but there is
            // no rank, win or last, so counts is false.
            if (steps.size < 2 || mine == null) return AchievementStanding(steps.size, null, false, false)
            // Ties share the better rank. With my 8,000 against 9,000, 8,000 and 6,000, only one
            // is strictly higher, so my rank is 2.
            val rank = 1 + steps.count { it.second > mine }
            // Last needs a rank above 1 and nobody strictly below me, so everyone tied at rank 1
            // wins and nobody is last.
            return AchievementStanding(
                participants = steps.size,
                myRank = rank,
                won = rank == 1,
                last = rank > 1 && steps.none { it.second < mine },
            )
        }

        /** Local start-of-period instant for a period id — the credibility cutoff for [of]. */
        fun periodStart(
            kind: PeriodResult.Kind,
            periodId: String,
            zone: ZoneId = ZoneId.systemDefault(),
        ): Long {
            val date = when (kind) {
                PeriodResult.Kind.DAY -> LocalDate.parse(periodId)
                PeriodResult.Kind.WEEK -> FriendAchievementRules.monday(periodId)
                PeriodResult.Kind.MONTH -> YearMonth.parse(periodId).atDay(1)
            }
            // Midnight on the first day in zone, as epoch milliseconds.
            return date.atStartOfDay(zone).toInstant().toEpochMilli()
        }
    }
}
