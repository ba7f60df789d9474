package com.obdero.fitnessapp.achievement

/**
 * Achievement category with its display label.
 */
enum class AchievementType(val label: String) {
    /**
     * Labels are display text, so renaming a constant leaves the shown label unchanged.
     */
    ACTIVITY("Activity"),
    STRENGTH("Strength"),
    DISTANCE("Distance"),
    STREAK("Streak"),
    WATER("Water"),
    FRIENDS("Friends")
}
