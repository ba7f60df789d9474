package com.obdero.fitnessapp.data

/** Default values for the user profile. */
object UserProfileDefaults {
    /**
     * Units follow the name suffixes: kilograms, metres and millilitres.
     */
    const val DEFAULT_WEIGHT_KG = 70.0
    const val DEFAULT_STRIDE_LENGTH_M = 0.75
    const val DEFAULT_WATER_GOAL_ML = 2500
}
