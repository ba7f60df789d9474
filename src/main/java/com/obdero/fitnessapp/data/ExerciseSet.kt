package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One logged set of one exercise, stored within a [WorkoutSession]. */
@Entity(tableName = "exercise_sets")
data class ExerciseSet(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val exerciseName: String,
    val weight: Double?,
    val reps: Int,
    val setNumber: Int,
    /** Stable identity of the exercise at log time. Null when no identity was
     * recorded; history then matches by name. */
    val exerciseId: String? = null,
    /** Seconds, for carries and holds; null for rep/weight sets. */
    val durationSec: Int? = null,
)
