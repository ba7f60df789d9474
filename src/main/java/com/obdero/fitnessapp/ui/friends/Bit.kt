package com.obdero.fitnessapp.ui.friends

/** One confetti piece of the result banner. */
internal data class Bit(val x: Float, val y: Float, val drift: Float, val colorIndex: Int)
