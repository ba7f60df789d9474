package com.obdero.fitnessapp.workout

enum class Tracking(val label: String, val example: String) {
    WEIGHT_REPS("Weight & reps", "e.g. bench press"),
    REPS("Reps only", "e.g. push-ups"),
    TIME("Time", "e.g. plank");

    /**
     * Matches the enum name; null or unknown names give WEIGHT_REPS.
     */
    companion object {
        /** Parses a stored name, defaulting to [WEIGHT_REPS] for anything unrecognised. */
        fun parse(name: String?): Tracking =
            entries.firstOrNull { it.name == name } ?: WEIGHT_REPS
    }
}
