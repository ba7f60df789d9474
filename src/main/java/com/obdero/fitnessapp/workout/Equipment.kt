/*
 * Lists equipment kinds with their display labels and maps stored names back to them.
 */
package com.obdero.fitnessapp.workout

enum class Equipment(val label: String) {
    BARBELL("Barbell"),
    DUMBBELL("Dumbbell"),
    MACHINE("Machine"),
    CABLE("Cable"),
    BODYWEIGHT("Bodyweight"),
    KETTLEBELL("Kettlebell"),
    BAND("Band"),
    OTHER("Other"),
    ;

    companion object {
        /**
         * Matches the exact enum name, so case matters; a null or unknown name falls back to
         * OTHER.
         */
        fun parse(name: String?): Equipment = entries.firstOrNull { it.name == name } ?: OTHER
    }
}
