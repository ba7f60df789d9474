package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Leaderboard
import com.obdero.fitnessapp.friends.LeaderboardEntry
import com.obdero.fitnessapp.friends.Period
import com.obdero.fitnessapp.friends.PeriodSteps
import com.obdero.fitnessapp.friends.PeriodValue
import com.obdero.fitnessapp.friends.PublicTotals

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure assembly of the friends leaderboard rows for a period.
 */
object FriendsBoard {
    /**
     * Steps period = today → each friend's `todaySteps` snapshot (caption from
     * `stepsUpdatedAt`, or "not synced today"); other periods resolve through
     * [PeriodSteps.current].  A friend with no data for the period gets no steps
     * and a "not synced" caption.
     */
    fun items(period: Period, today: LocalDate, myUid: String, myName: String,
              myUsername: String, myPhoto: ByteArray?, myFrame: String?, myLevel: Int,
              myStreak: Int, myStreakDone: Boolean, myToday: Int,
              myTotals: PublicTotals, friends: List<FriendItem>,
              totals: Map<String, PublicTotals?>, now: Long): List<BoardItem> {
        val freshness = HashMap<String, String?>()
        val since = HashMap<String, String?>()

        // My own today count comes from the live myToday value, not a snapshot. For other periods,
        // NotSynced or NoData counts as 0, so my row always has a number.
        val meSteps = if (period == Period.TODAY) myToday
        else (PeriodSteps.current(myTotals, period, today) as? PeriodValue.Steps)?.steps ?: 0
        since[myUid] = if (period == Period.ALL_TIME) sinceLabel(myTotals.firstDay) else null
        val me = LeaderboardEntry(myUid, myName, myUsername, myPhoto, myFrame, myLevel, myStreak,
            myStreakDone, meSteps, null, true)
        val others = friends.map { f ->
            val p = f.profile
            val steps: Int?
            if (period == Period.TODAY) {
                steps = f.todaySteps
                // A count without a timestamp still reads as not synced, because its age can't be
                // shown.
                freshness[f.uid] = if (f.todaySteps == null || f.stepsUpdatedAt == null) "not synced today"
                    else Leaderboard.stepsAge(f.stepsUpdatedAt, now)
            } else {
                val t = totals[f.uid]
                when (val v = PeriodSteps.current(t, period, today)) {
                    is PeriodValue.Steps -> {
                        steps = v.steps
                        // No age caption when updatedAt is 0 or missing, or for ALL_TIME, where a
                        // since label is shown instead.
                        freshness[f.uid] = t?.updatedAt?.takeIf { it > 0 && period != Period.ALL_TIME }
                            ?.let { Leaderboard.stepsAge(it, now) }
                    }
                    PeriodValue.NotSynced -> { steps = null; freshness[f.uid] = notSynced(period) }
                    PeriodValue.NoData -> { steps = null; freshness[f.uid] = "not synced yet" }
                }
                since[f.uid] = sinceLabel(t?.firstDay).takeIf { period == Period.ALL_TIME }
            }
            // Name falls back from a blank display name to the username, then to "Friend".
            LeaderboardEntry(f.uid, p?.displayName?.ifBlank { null } ?: p?.username ?: "Friend",
                p?.username ?: "", p?.photoJpeg, p?.frameId, p?.level ?: 1, p?.streak ?: 0,
                p?.streakTodayDone ?: false, steps, null, false, p?.streakAsOf)
        }
        // Ranking runs over all entries with me appended last. Captions are then looked up by uid,
        // so my row gets only a since label and never a freshness caption.
        return Leaderboard.rank(others + me).map {
            BoardItem(it, freshness[it.entry.uid], since[it.entry.uid])
        }
    }

    /** "not synced <period>" — the caption when a friend has no data for the
     *  selected period. */
    fun notSynced(period: Period): String = when (period) {
        Period.TODAY -> "not synced today"
        Period.WEEK -> "not synced this week"
        Period.MONTH -> "not synced this month"
        Period.YEAR -> "not synced this year"
        Period.ALL_TIME -> "not synced yet"
    }

    /** "since MMM yyyy" for an ISO first day, or null when absent or unparsable. */
    fun sinceLabel(firstDay: String?, locale: Locale = Locale.ENGLISH): String? =
        firstDay?.let {
            // A malformed ISO date gives null rather than throwing.
            runCatching {
                "since " + LocalDate.parse(it).format(DateTimeFormatter.ofPattern("MMM yyyy", locale))
            }.getOrNull()
        }
}
