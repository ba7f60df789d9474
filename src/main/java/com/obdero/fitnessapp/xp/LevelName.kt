package com.obdero.fitnessapp.xp

/**
 * Coarse band names for level brackets, as shown in the profile header.
 */
enum class LevelName(val label: String) {
    /**
     * Declared from lowest to highest band, matching the thresholds in levelName.
     */
    BEGINNER("Beginner"),
    MOVER("Mover"),
    ATHLETE("Athlete"),
    ELITE("Elite"),
}
