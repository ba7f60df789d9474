/*
 * Loads a WorkoutSession together with every ExerciseSet whose sessionId equals that session's id.
 */
package com.obdero.fitnessapp.data

import androidx.room.Embedded
import androidx.room.Relation

data class SessionWithSets(
    @Embedded val session: WorkoutSession,
    @Relation(parentColumn = "id", entityColumn = "sessionId")
    val sets: List<ExerciseSet>
)
