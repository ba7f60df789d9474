package com.obdero.fitnessapp.share

/** Route projected into a [width] × [height] space; [points] are (x, y) pairs. */
data class ProjectedRoute(
    val points: List<Pair<Double, Double>>,
    val width: Double,
    val height: Double,
)
