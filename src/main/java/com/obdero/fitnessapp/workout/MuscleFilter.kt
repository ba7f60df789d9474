/*
 * Lists the fixed muscle groups that the exercise list can be filtered by, each paired with its
 * display text.
 */
package com.obdero.fitnessapp.workout

/** The coarse muscle buckets the exercise list is filtered by; each [Muscle] maps to one. */
enum class MuscleFilter(val label: String) {
    CHEST("Chest"),
    BACK("Back"),
    SHOULDERS("Shoulders"),
    ARMS("Arms"),
    LEGS("Legs"),
    CORE("Core"),
    FULL_BODY("Full body"),
}
