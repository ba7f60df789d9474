package com.obdero.fitnessapp.workout

/**
 * Minute:second time entry for timed exercises, keyed as digits like a clock keypad. One or two
 * digits are plain seconds ("45" is 0:45); three or four read as m:ss ("123" is 1:23,
 * "1234" is 12:34).
 *
 * [display] shows the digits reframed in m:ss as they are typed.
 */
object TimeEntry {
    /** Maximum number of digits accepted. */
    const val MAX_DIGITS = 4

    /** The duration in seconds — as typed for short entries, or as m:ss once more than two digits
     *  are typed — or null when the input is invalid, empty, or out of bounds. The m:ss form
     *  needs seconds < 60. Bounds [0:01, 99:59]. */
    fun seconds(digits: String): Int? {
        val t = digits.trim()
        if (t.isEmpty() || t.length > MAX_DIGITS || !t.all(Char::isDigit)) return null
        val value = t.toInt()
        // Three or four digits split as minutes and seconds: "123" is 1 × 60 + 23 = 83.
        val total = if (t.length <= 2) value else (value / 100) * 60 + value % 100
        // Zero is rejected ("0", "00"). Two digits may exceed 59 ("90" is 90 seconds), but "160"
        // is rejected because its seconds part is 60.
        return total.takeIf { it > 0 && (t.length <= 2 || value % 100 < 60) }
    }

    /**
     * The editor's digit string for an existing [seconds]: under a minute is just the seconds;
     * longer durations key minutes then zero-padded seconds ("1:00" = "100", "1:23" = "123",
     * "12:34" = "1234") so m:ss re-reads exactly.
     */
    fun digitsFor(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        val sec = s.toString()
        // digitsFor(83) is "123" and digitsFor(45) is "45". Anything from 6000 seconds up gives
        // five digits, which seconds() rejects.
        return if (m == 0) sec else m.toString() + sec.padStart(2, '0')
    }

    /** Formats a duration for display (workout history, review) as m:ss. */
    fun format(seconds: Int): String =
        "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

    /**
     * Digits → m:ss for display as the user types: the last two digits are the seconds, the rest
     * the minutes, so 1 → "0:01", 23 → "0:23", 160 → "1:60", 1234 → "12:34". Empty shows empty.
     */
    fun display(digits: String): String {
        if (digits.isEmpty()) return ""
        // Padding to three keeps at least one minutes digit: "5" becomes "005", shown as "0:05".
        // The digits are not validated here.
        val p = digits.padStart(3, '0')
        return "${p.dropLast(2).trimStart('0').ifEmpty { "0" }}:${p.takeLast(2)}"
    }
}
