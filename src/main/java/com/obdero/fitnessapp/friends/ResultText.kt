package com.obdero.fitnessapp.friends

import com.obdero.fitnessapp.data.FriendResultEntity
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Display text for friend competition results.
 *
 *  A result carries the winners' UIDs alongside their names. Two members can
 *  share a display name, so the UID decides which winner is "You". */
object ResultText {

    /** Plain language for the period; [locale] localises the month name. */
    fun period(r: FriendResultEntity, locale: Locale = Locale.getDefault()): String =
        if (r.kind == "WEEK") "last week"
        else runCatching {
            // A periodId that YearMonth cannot parse falls back to the phrase "last month" rather
            // than failing.
            YearMonth.parse(r.periodId).month
                .getDisplayName(TextStyle.FULL, locale)
        }.getOrDefault("last month")

    fun ordinal(n: Int): String {
        // 11 to 13 take "th" whatever their last digit, so 112 gives "112th" but 22 gives "22nd".
        val suffix = if (n % 100 in 11..13) "th" else when (n % 10) {
            1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th"
        }
        return "$n$suffix"
    }

    /**
     * No serial comma: ["Ann", "Bo", "Cy"] gives "Ann, Bo and Cy".
     */
    fun joinNames(names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
    }

    /**
     * Locale.US fixes the separator to a comma on every device, so 12345 reads "12,345".
     */
    private fun steps(n: Int) = String.format(Locale.US, "%,d", n)

    /** The winner list with the member sorted to the front of a several-way tie. */
    private fun winners(r: FriendResultEntity, myUid: String): List<String> {
        // UIDs pair with names by position; a name with no UID at its index is never shown as
        // "You".
        val uids = r.winnerUids.split(",")
        // The sort is stable, so the other winners keep their stored order behind "You".
        return r.names
            .mapIndexed { i, name -> if (uids.getOrNull(i) == myUid) "You" else name }
            .sortedByDescending { it == "You" }
    }

    /** The results banner. */
    fun banner(r: FriendResultEntity, myUid: String, locale: Locale = Locale.getDefault()): String {
        val who = winners(r, myUid)
        val period = period(r, locale)
        val count = steps(r.winnerSteps)
        return when {
            // A tie is checked before iWon, so a shared win never reads as a sole win.
            who.size > 1 ->
                "\uD83C\uDFC6 ${joinNames(who)} shared the win " +
                    "${if (r.kind == "WEEK") period else "in $period"} with $count steps."
            r.iWon -> "\uD83C\uDFC6 You won $period with $count steps!"
            else -> {
                val them = who.firstOrNull() ?: "A friend"
                val rank = r.myRank?.let { " You came ${ordinal(it)} of ${r.participants}." }.orEmpty()
                "\uD83C\uDFC6 $them won $period with $count steps.$rank"
            }
        }
    }

    /** "You won last month among your friends with X steps" — the winner notice. */
    fun winNotification(r: FriendResultEntity, locale: Locale = Locale.getDefault()): String =
        "You won ${period(r, locale)} among your friends with ${steps(r.winnerSteps)} steps \uD83C\uDFC6"
}
