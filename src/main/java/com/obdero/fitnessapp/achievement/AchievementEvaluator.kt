package com.obdero.fitnessapp.achievement

/** Session `type` value for indoor cardio. */
private const val TYPE_INDOOR = "indoor"

/** Session `type` value for outdoor cardio. */
private const val TYPE_OUTDOOR = "outdoor"
