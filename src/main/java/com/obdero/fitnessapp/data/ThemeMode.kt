/*
 * Lists the three appearance choices, each carrying its display label.
 */
package com.obdero.fitnessapp.data

/** User-selectable app appearance. */
enum class ThemeMode(val label: String) {
    SYSTEM("System"),
    LIGHT("Light"),
    DARK("Dark");
}
