package com.obdero.fitnessapp.workout

/** One entry of the exercise catalogue: curated or user-created. */
data class Exercise(
    val id: String,
    val name: String,
    val muscle: Muscle,
    val equipment: Equipment,
    val tracking: Tracking,
    val isCustom: Boolean,
    val archived: Boolean = false,
) {
    /**
     * Both labels are always present, so there is no name-based fallback here.
     */
    val caption: String get() = "${muscle.label} · ${equipment.label}"
}
