package com.obdero.fitnessapp.units

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The single source of truth for formatting and unit conversion.
 *
 * Every value the app *shows* goes through here so metric/imperial and number
 * formatting stay consistent, and users own their own unit choice. Canonical
 * storage is unchanged (steps, pace s/m, kcal, weight in kg, water in ml) — this
 * only changes what is displayed and which unit input fields accept.
 */
object Units {

    /**
     * These are the exact international definitions, so conversions round-trip without drift.
     */
    private const val METERS_PER_MILE = 1_609.344
    private const val METERS_PER_FOOT = 0.3048
    private const val KG_PER_LB = 0.45359237
    private const val CM_PER_INCH = 2.54

    // ---------- Distance ----------

    /** A full distance label, e.g. "5.20 km" or "6.79 mi". */
    fun distance(meters: Double, system: UnitSystem): String =
        "${longDistanceValue(meters, system)} ${longDistanceUnit(system)}"

    /** Long-distance value in the system's *long* unit (km or miles). */
    fun longDistanceValue(meters: Double, system: UnitSystem): String = when (system) {
        UnitSystem.METRIC -> decimal(meters / 1000.0, 2)
        UnitSystem.IMPERIAL -> decimal(meters / METERS_PER_MILE, 2)
    }

    fun longDistanceUnit(system: UnitSystem): String =
        if (system == UnitSystem.METRIC) "km" else "mi"

    fun longDistanceUnitPlural(system: UnitSystem): String =
        if (system == UnitSystem.METRIC) "kilometres" else "miles"

    /** Short unit for a manual distance input field. */
    fun distanceInputUnit(system: UnitSystem): String = longDistanceUnit(system)

    /** Convert a typed long-distance value back to meters (for saving). */
    fun metersFromInput(value: Double, system: UnitSystem): Double = when (system) {
        // This is the inverse of longDistanceValue, e.g. 5 mi becomes 8046.72 m.
        UnitSystem.METRIC -> value * 1000.0
        UnitSystem.IMPERIAL -> value * METERS_PER_MILE
    }

    /** Fill value for a long-distance input field from stored meters. */
    fun inputFromMeters(meters: Double, system: UnitSystem): String = when (system) {
        // The input fill uses trim, which always writes '.', unlike the locale-formatted display
        // value.
        UnitSystem.METRIC -> trim(meters / 1000.0)
        UnitSystem.IMPERIAL -> trim(meters / METERS_PER_MILE)
    }

    // ---------- Pace ----------

    /**
     * Pace from seconds-per-meter as "MM:SS /km" or "MM:SS /mi". A value too slow
     * to be real (by default slower than 30:00 /km) returns "--:--".
     */
    fun pace(secPerMeter: Double?, system: UnitSystem, maxDisplaySecPerMeter: Double = 1.8): String {
        // NaN is rejected here before roundToInt, which throws on NaN. Zero, negative and too-slow
        // paces also show the placeholder. The 1.8 s/m default is 1800 s/km (30:00 /km), and
        // because the limit is per meter it also caps imperial at about 48:17 /mi.
        if (secPerMeter == null || secPerMeter.isNaN() || secPerMeter.isInfinite() ||
            secPerMeter <= 0 || secPerMeter > maxDisplaySecPerMeter
        ) return "--:--"
        val perUnit = if (system == UnitSystem.METRIC) 1000.0 else METERS_PER_MILE
        // Rounding to whole seconds before splitting keeps ss in 0..59. For example, 0.384 s/m
        // gives 384 s, which is 6:24 /km, or 618 s, which is 10:18 /mi.
        val totalSec = (secPerMeter * perUnit).roundToInt()
        val mm = totalSec / 60
        val ss = totalSec % 60
        val suffix = if (system == UnitSystem.METRIC) "/km" else "/mi"
        return String.format(locale(), "%d:%02d %s", mm, ss, suffix)
    }

    /**
     * Compact "M'SS"" pace for a tight spot — a chart axis tick, or a detail stat
     * already labelled the unit (so no /km). Same units maths and the same
     * too-slow guard as [pace], so "6'24"" means the same thing everywhere.
     */
    fun paceTick(secPerMeter: Double?, system: UnitSystem, maxDisplaySecPerMeter: Double = 1.8): String {
        if (secPerMeter == null || secPerMeter.isNaN() || secPerMeter.isInfinite() ||
            secPerMeter <= 0 || secPerMeter > maxDisplaySecPerMeter
        ) return "--'--\""
        val perUnit = if (system == UnitSystem.METRIC) 1000.0 else METERS_PER_MILE
        val totalSec = (secPerMeter * perUnit).roundToInt()
        return String.format(locale(), "%d'%02d\"", totalSec / 60, totalSec % 60)
    }

    /** Just the pace number without its unit, e.g. "6:24 /km" → "6:24". */
    fun paceValue(secPerMeter: Double?, system: UnitSystem): String =
        pace(secPerMeter, system).substringBefore(" ")

    /** "Pace /km" / "Pace /mi" label for stat cards. */
    fun paceLabel(system: UnitSystem, prefix: String = "Pace"): String =
        prefix + " " + if (system == UnitSystem.METRIC) "/km" else "/mi"

    // ---------- Weight ----------

    fun weightUnit(system: UnitSystem): String = if (system == UnitSystem.METRIC) "kg" else "lb"

    /** Value only (e.g. "210") in the given system. */
    fun weightValue(kg: Double, system: UnitSystem): String =
        trim(if (system == UnitSystem.METRIC) kg else kg / KG_PER_LB)

    /** Full weight label, e.g. "95.3 kg" or "210 lb". */
    fun weight(kg: Double, system: UnitSystem): String =
        "${weightValue(kg, system)} ${weightUnit(system)}"

    /** Convert a typed weight back to kg (for saving). */
    fun kgFromInput(value: Double, system: UnitSystem): Double =
        if (system == UnitSystem.METRIC) value else value * KG_PER_LB

    // ---------- Height ----------

    fun heightUnit(system: UnitSystem): String = if (system == UnitSystem.METRIC) "cm" else "in"

    /** Value only in the given system (e.g. "170" or "67"). */
    fun heightValue(cm: Double, system: UnitSystem): String =
        trim(if (system == UnitSystem.METRIC) cm else cm / CM_PER_INCH)

    /** Convert a typed height back to cm (for saving + stride calc). */
    fun cmFromInput(value: Double, system: UnitSystem): Double =
        if (system == UnitSystem.METRIC) value else value * CM_PER_INCH

    // ---------- Stride ----------

    fun strideUnit(system: UnitSystem): String = if (system == UnitSystem.METRIC) "m" else "in"

    /** Stride length is stored in meters; shown in m (metric) or inches (imperial). */
    fun strideValue(m: Double, system: UnitSystem): String =
        trim(if (system == UnitSystem.METRIC) m else m * 100.0 / CM_PER_INCH)

    /** Convert a typed stride back to meters (for saving). */
    fun strideMFromInput(value: Double, system: UnitSystem): Double =
        if (system == UnitSystem.METRIC) value else value * CM_PER_INCH / 100.0

    // ---------- Water ----------

    /**
     * Water target: whole litres as "2L", other amounts of 1000 ml or more as
     * "1.5L", and smaller amounts as "750 ml".
     */
    fun waterTarget(ml: Int): String {
        return when {
            // Whole litres are checked first so 2000 shows "2L" rather than "2.0L", and 0 ml also
            // lands here as "0L". For example, 1500 gives "1.5L".
            ml % 1000 == 0 -> "${ml / 1000}L"
            ml >= 1000 -> "${decimal(ml / 1000.0, 1)}L"
            else -> "${count(ml)} ml"
        }
    }

    // ---------- Duration ----------

    /** "8h 31m" / "31m". */
    fun durationShort(totalSec: Int): String {
        // Integer division truncates, so leftover seconds are dropped rather than rounded, e.g.
        // 3599 becomes "59m".
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /**
     * Long sleep/minute readability for summaries, charts, and contribution labels,
     * e.g. "8 h 14 min".
     */
    fun durationWords(totalSec: Int): String {
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        return when {
            h > 0 && m > 0 -> "${count(h)} h ${count(m)} min"
            h > 0 -> "${count(h)} h"
            m > 0 -> "${count(m)} min"
            // This is reached only when h and m are both 0. Zero or negative totals show "0 min"
            // and 1..59 s shows "<1 min".
            totalSec <= 0 -> "0 min"
            else -> "<1 min"
        }
    }

    /** "8h31" / "36m" — for tight spots. */
    fun durationCompact(totalSec: Int): String {
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        // Only minutes are zero-padded after the hour, so 29100 s shows "8h05".
        return if (h > 0) String.format(locale(), "${h}h%02d", m) else "${m}m"
    }

    /** "1h 5m" / "6m 24s" — for the share card. */
    fun durationShareCard(totalSec: Int): String {
        val h = totalSec / 3600
        val mm = (totalSec % 3600) / 60
        val ss = totalSec % 60
        return if (h > 0) "${h}h ${mm}m" else "${mm}m ${ss}s"
    }

    /** "1:02:15" / "12:05" — live run clock. */
    fun durationClock(totalSec: Int): String {
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) String.format(locale(), "%d:%02d:%02d", h, m, s)
        else String.format(locale(), "%02d:%02d", m, s)
    }

    // ---------- Counts & small helpers ----------

    /** Group a whole number for display: 4820 → "4,820". */
    fun count(n: Long): String = NumberFormat.getIntegerInstance(locale()).format(n)

    fun count(n: Int): String = count(n.toLong())

    fun steps(n: Int): String = count(n)

    /**
     * The value is rounded to whole kcal before grouping.
     */
    fun calories(kcal: Double): String = count(kcal.roundToLong())

    /**
     * Fixed digits use the locale's grouping and separator, e.g. 5.2 with 2 digits gives "5.20",
     * or "5,20" in comma locales.
     */
    fun decimal(value: Double, digits: Int): String {
        val nf = NumberFormat.getNumberInstance(locale())
        nf.minimumFractionDigits = digits
        nf.maximumFractionDigits = digits
        return nf.format(value)
    }

    /**
     * The locale is read on every call, so a change of device locale applies without caching.
     */
    private fun locale(): Locale = Locale.getDefault()

    /** Format a double with up to 2 dp, trimming trailing zeros ("84.00" → "84", "95.30" → "95.3"). */
    internal fun trim(value: Double): String {
        // Locale.US keeps the separator a '.', which the trimming below relies on. A comma locale
        // would leave "84,".
        val formatted = String.format(Locale.US, "%.2f", value)
        // The value is rounded to 2 dp first, then trailing zeros and a bare point are dropped, so
        // 95.30 becomes "95.3" and 84.00 becomes "84".
        return formatted.trimEnd('0').trimEnd('.').ifEmpty { "0" }
    }
}

/** A draft field's text for [value]: [Units.trim]'s plain form, e.g. 180.34 or 80. */
internal fun plain(value: Double): String = Units.trim(value)

/**
 * What a decimal field keeps of the typed [text]: digits and one decimal point (a comma counts as
 * one), with at most [wholeDigits] digits before the point.
 */
internal fun decimalInput(text: String, wholeDigits: Int): String {
    val kept = text.replace(',', '.').filter { it.isDigit() || it == '.' }
    val whole = kept.substringBefore('.').take(wholeDigits)
    return if ('.' in kept) whole + "." + kept.substringAfter('.').replace(".", "") else whole
}
