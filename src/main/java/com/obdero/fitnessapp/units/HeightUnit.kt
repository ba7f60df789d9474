package com.obdero.fitnessapp.units

/** How a height is being written down while it is still being typed. */
enum class HeightUnit(val label: String) {
    /**
     * The label is the text shown for the unit choice.
     */
    FEET_INCHES(label = "ft / in"),
    CM(label = "cm"),
}
