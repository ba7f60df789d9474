package com.obdero.fitnessapp.workout

/**
 * The fine-grained muscle a set works.
 * Every muscle maps to one coarse [filter] bucket used for filtering the exercise list.
 */
enum class Muscle(val label: String, val filter: MuscleFilter) {
    CHEST("Chest", MuscleFilter.CHEST),
    BACK("Back", MuscleFilter.BACK),
    SHOULDERS("Shoulders", MuscleFilter.SHOULDERS),
    BICEPS("Biceps", MuscleFilter.ARMS),
    TRICEPS("Triceps", MuscleFilter.ARMS),
    FOREARMS("Forearms", MuscleFilter.ARMS),
    CORE("Core", MuscleFilter.CORE),
    QUADS("Quads", MuscleFilter.LEGS),
    HAMSTRINGS("Hamstrings", MuscleFilter.LEGS),
    GLUTES("Glutes", MuscleFilter.LEGS),
    CALVES("Calves", MuscleFilter.LEGS),
    FULL_BODY("Full body", MuscleFilter.FULL_BODY);

    /**
     * Matches the stored enum name, not the label, so renaming a constant turns already stored
     * values into FULL_BODY; null and unknown names land there too.
     */
    companion object {
        /** Parses a stored name, defaulting to full body for anything unrecognised. */
        fun parse(name: String?): Muscle =
            entries.firstOrNull { it.name == name } ?: FULL_BODY
    }
}
