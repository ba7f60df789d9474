package com.obdero.fitnessapp.stats

/** Everything recorded in a specific period (a day or a month). */
data class PeriodDetail(
    val start: Long,
    val end: Long,
    val isMonth: Boolean,
    val steps: Int,
    val distanceMeters: Double,
    val calories: Double,
    val activeSec: Int,
    val waterMl: Int,
    val sessions: List<DetailSession>,
) {
    /**
     * True only when every total is zero and there are no sessions; any single recorded value
     * makes it non-empty.
     */
    val isEmpty get() = steps == 0 && distanceMeters == 0.0 && calories == 0.0 &&
        activeSec == 0 && waterMl == 0 && sessions.isEmpty()
}
