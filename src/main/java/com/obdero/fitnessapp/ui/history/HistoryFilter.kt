/*
 * Lists the history filter choices, each paired with a fixed text label.
 */
package com.obdero.fitnessapp.ui.history

enum class HistoryFilter(val label: String) {
    ALL("All"),
    OUTDOOR("Outdoor"),
    INDOOR("Indoor"),
    STRENGTH("Strength"),
}
