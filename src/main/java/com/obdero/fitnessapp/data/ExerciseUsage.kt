package com.obdero.fitnessapp.data

/** How many workout templates reference each exercise id. Drives delete vs archive. */
data class ExerciseUsage(val exerciseId: String, val workouts: Int)
