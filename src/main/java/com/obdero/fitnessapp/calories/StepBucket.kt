package com.obdero.fitnessapp.calories

/** A bucket of steps and the minutes they spanned. */
data class StepBucket(val steps: Int, val minutes: Double = 1.0)
