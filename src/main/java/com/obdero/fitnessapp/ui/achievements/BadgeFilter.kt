/*
 * Lists the badge list filter choices, each with its display label.
 */
package com.obdero.fitnessapp.ui.achievements

enum class BadgeFilter(val label: String) {
    ALL("All"),
    UNLOCKED("Unlocked"),
    LOCKED("Locked")
}
