package com.obdero.fitnessapp.track

/**
 * Splits an ordered route into runs at time gaps greater than [BREAK_MS].
 */
object RouteBreaks {

    const val BREAK_MS = 60_000L

    fun <T> split(points: List<T>, timeMs: (T) -> Long): List<List<T>> {
        // Empty input gives no runs, which keeps points.first() below from throwing.
        if (points.isEmpty()) return emptyList()
        val runs = mutableListOf(mutableListOf(points.first()))
        for (i in 1 until points.size) {
            // A gap of exactly 60 s stays in the same run. Times going backwards give a negative
            // gap and never split.
            if (timeMs(points[i]) - timeMs(points[i - 1]) > BREAK_MS) {
                runs.add(mutableListOf())
            }
            runs.last() += points[i]
        }
        return runs
    }
}
