/*
 * Enumerates quick-start workout choices, each carrying a display label.
 */
package com.obdero.fitnessapp.data

enum class QuickStartActivity(val label: String) {
    OUTDOOR("Outdoor run"),
    INDOOR("Indoor cardio"),
    STRENGTH("Strength workout")
}
