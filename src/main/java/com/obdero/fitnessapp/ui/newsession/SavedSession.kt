package com.obdero.fitnessapp.ui.newsession

// The row that was just written: whether it is a workout, and its id.
data class SavedSession(val isWorkout: Boolean, val id: Long)
