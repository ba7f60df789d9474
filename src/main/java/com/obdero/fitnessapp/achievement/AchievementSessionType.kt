package com.obdero.fitnessapp.achievement

/** Coarse session grouping for achievements. */
enum class AchievementSessionType {
    /**
     * Cardio is split into indoor and outdoor; these are the only three groups.
     */
    WORKOUT,
    INDOOR_CARDIO,
    OUTDOOR_CARDIO
}
