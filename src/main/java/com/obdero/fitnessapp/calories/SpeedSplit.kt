package com.obdero.fitnessapp.calories

/**
 * Splits a session's distance into running and other meters, judging the
 * speed over windows of [WINDOW_SEC] seconds: a window's meters count as
 * running when its average speed reaches running speed.
 */
class SpeedSplit(runningMeters: Double = 0.0) {
    /**
     * Only closed windows; a constructor value lets a session resume its earlier total.
     */
    var runningMeters = runningMeters
        private set
    private var windowMeters = 0.0
    private var windowSec = 0.0

    fun add(meters: Double, seconds: Double) {
        if (meters <= 0.0 || seconds <= 0.0) return
        windowMeters += meters
        windowSec += seconds
        // The add that crosses WINDOW_SEC joins the window whole, so a window can exceed it.
        if (windowSec >= WINDOW_SEC) {
            if (windowIsRunning()) runningMeters += windowMeters
            windowMeters = 0.0
            windowSec = 0.0
        }
    }

    /** Total metres judged running, including a currently-running partial
     * window. */
    fun runningMetersNow(): Double =
        runningMeters + if (windowIsRunning()) windowMeters else 0.0

    fun kcal(totalMeters: Double, weightKg: Double): Double {
        // Capped so the walking leg, totalMeters minus running, is never negative.
        val running = runningMetersNow().coerceAtMost(totalMeters)
        return CalorieCalculator.splitDistanceKcal(totalMeters - running, running, weightKg)
    }

    private fun windowIsRunning(): Boolean =
        windowSec > 0.0 && windowMeters / (windowSec / 60.0) >= CalorieCalculator.RUNNING_SPEED_M_PER_MIN

    companion object {
        const val WINDOW_SEC = 60.0
    }
}
