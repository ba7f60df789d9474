package com.obdero.fitnessapp.ui.stats

/** The span the stats cover, with its tab label and eyebrow text. */
enum class StatsPeriod(val label: String, val eyebrow: String) {
    WEEK("Week", "This week"),
    MONTH("Month", "This month"),
    YEAR("Year", "This year"),
}
