package com.obdero.fitnessapp.track

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Splits from the moving-time signal. [marks] are cumulative moving seconds
 * sampled every 100 m; [totalMovingSec] covers the stretch past the last mark.
 */
object Splits {

    fun of(
        marks: List<Int>,
        totalMeters: Double,
        totalMovingSec: Int,
        unitMeters: Double = 1000.0,
    ): List<Split> {
        if (totalMeters <= 0 || totalMovingSec <= 0) return emptyList()
        val out = ArrayList<Split>()
        var a = 0.0
        var secA = 0.0
        var index = 1
        while (a < totalMeters) {
            val b = minOf(a + unitMeters, totalMeters)
            // a rounding-only remainder (< 10 m) belongs to the previous split
            if (b - a < 10.0 && out.isNotEmpty()) break
            // The last split ends at the real total, so split times add up to it apart from
            // rounding.
            val secB = if (b >= totalMeters) totalMovingSec.toDouble() else movingAt(marks, totalMovingSec, totalMeters, b)
            // Clamped so marks that decrease never give a negative time.
            out += Split(index, b - a, Math.round(secB - secA).toInt().coerceAtLeast(0))
            a = b; secA = secB; index++
        }
        return out
    }

    /** Moving seconds at [meters], interpolated between the surrounding 100 m marks. */
    private fun movingAt(marks: List<Int>, totalMovingSec: Int, totalMeters: Double, meters: Double): Double {
        val step = TrackRecorder.MARK_METERS.toDouble()
        // marks[k] is the time at (k+1)×100 m. Example: 1050 m gives i=10, halfway between
        // marks[9] and marks[10].
        val i = (meters / step).toInt()
        val secLo = if (i == 0) 0.0 else marks.getOrNull(i - 1)?.toDouble() ?: return totalMovingSec.toDouble()
        val mLo = i * step
        val secHi = marks.getOrNull(i)?.toDouble() ?: totalMovingSec.toDouble()
        // Past the last mark, interpolate toward totalMeters at totalMovingSec.
        val mHi = if (marks.getOrNull(i) != null) (i + 1) * step else totalMeters
        return if (mHi - mLo <= 0) secLo
            else secLo + (secHi - secLo) * ((meters - mLo) / (mHi - mLo)).coerceIn(0.0, 1.0)
    }

    /** Fastest = lowest sec/m over full-length splits; shorter splits count only when there are no full-length ones. */
    fun fastest(splits: List<Split>, unitMeters: Double = 1000.0): Split? {
        // The 0.5 m tolerance lets float-summed full splits still count.
        val whole = splits.filter { it.meters >= unitMeters - 0.5 }
        val pool = whole.ifEmpty { splits }
        // Zero-time splits are skipped so a 0 pace can't win.
        return pool.filter { it.movingSec > 0 }.minByOrNull { it.secPerMeter }
    }
}
