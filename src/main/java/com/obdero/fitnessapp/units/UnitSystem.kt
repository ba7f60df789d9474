package com.obdero.fitnessapp.units

/**
 * Which system the distances, weights and lengths are shown in.
 *
 * Height has its own [HeightUnit].
 */
enum class UnitSystem(val label: String, val summary: String) {
    /**
     * The summary lists the unit abbreviations shown beside the label.
     */
    METRIC(label = "Metric", summary = "km, kg, cm"),
    IMPERIAL(label = "Imperial", summary = "mi, lb, in"),
}
