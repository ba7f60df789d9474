/*
 * Defines the Room row for a user-made exercise. A new instance gets a random prefixed UUID id
 * unless one is given, while both timestamps must be passed in.
 */
package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.workout.ExerciseNames
import java.util.UUID

/**
 * An exercise the user made. [muscle], [equipment] and [tracking] hold the enum names of
 * Muscle, Equipment and Tracking; an archived exercise stays so its id still resolves.
 */
@Entity(tableName = "custom_exercises")
data class CustomExercise(
    @PrimaryKey val id: String = newId(),
    val name: String,
    val muscle: String,
    val equipment: String,
    val tracking: String,
    val archived: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * newId is a default value, so each construction without an id draws a new UUID.
     */
    companion object {
        /** A fresh id, marked as custom by [ExerciseNames.CUSTOM_PREFIX]. */
        fun newId(): String = ExerciseNames.CUSTOM_PREFIX + UUID.randomUUID()
    }
}
