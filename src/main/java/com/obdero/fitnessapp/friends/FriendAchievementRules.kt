package com.obdero.fitnessapp.friends

import com.obdero.fitnessapp.data.FriendResultEntity
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Friend achievements worked out locally from resolved period results and the
 * friend count, so earned state shows up as soon as a period result does.
 */
object FriendAchievementRules {

    /**
     * weekId must be an ISO week-based year and week with no day part; "-1" picks the Monday, and
     * any other shape throws DateTimeParseException.
     */
    fun monday(weekId: String): java.time.LocalDate =
        java.time.LocalDate.parse(weekId + "-1", java.time.format.DateTimeFormatter.ISO_WEEK_DATE)

    /** The ISO week after [weekId], in the same spelling PeriodTotals uses. */
    fun nextWeek(weekId: String): String = PeriodTotals.weekId(monday(weekId).plusWeeks(1))

    /** Fewest people in a week for a last place there to count towards a comeback. */
    const val COMEBACK_MIN_PEOPLE = 3

    val FULL_CELEBRATION = setOf(18L, 20L, 21L, 22L)

    /**
     * Must list the same IDs that byFriendCount can add.
     */
    val FRIEND_COUNT = setOf(15L, 16L)

    /** Friend milestones, by how many friends you have. */
    fun byFriendCount(friendCount: Int): Set<Long> = buildSet {
        if (friendCount >= 1) add(15L)
        if (friendCount >= 5) add(16L)
    }

    /**
     * Every friend achievement this player has earned, from their resolved results and
     * how many friends they have.
     */
    fun earned(results: List<FriendResultEntity>, friendCount: Int): Set<Long> =
        // Only results with at least two participants and a rank count.
        byFriendCount(friendCount) + buildSet {
            val counted = results.filter { it.achParticipants >= 2 && it.achRank != null }
            // A set, so two result rows for the same week count as one win towards the 10-win
            // badge.
            val weekWins = counted.filter { it.kind == "WEEK" && it.achWon }.map { it.periodId }.toSet()

            if (earnedWins(counted, PeriodResult.Kind.DAY).isNotEmpty()) add(17L)
            if (weekWins.isNotEmpty()) add(18L)
            if (counted.any { it.kind == "MONTH" && it.achWon }) add(20L)
            if (weekWins.size >= 10) add(22L)

            // Three ISO weeks in a row won.
            if (weekWins.any { w ->
                    val second = nextWeek(w)
                    // nextWeek goes through real dates, so a run can cross a year end and skip to
                    // week 1 after week 52 or 53.
                    weekWins.contains(second) && weekWins.contains(nextWeek(second))
                }
            ) {
                add(21L)
            }

            // With only two people, last place is just losing, so a comeback needs a bigger week.
            val comebackWeeks = counted.filter {
                it.kind == "WEEK" && it.achLast && it.achParticipants >= COMEBACK_MIN_PEOPLE
            }
            // Last in a week, then won the week after.
            if (comebackWeeks.any { weekWins.contains(nextWeek(it.periodId)) }) {
                add(19L)
            }
        }

    /**
     * Callers only check whether this is empty; the set keeps repeated periods from counting
     * twice.
     */
    private fun earnedWins(counted: List<FriendResultEntity>, kind: PeriodResult.Kind): Set<String> =
        counted.filter { it.kind == kind.name && it.achWon }.map { it.periodId }.toSet()
}
