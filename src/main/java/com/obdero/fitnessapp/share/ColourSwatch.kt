package com.obdero.fitnessapp.share

/** Labelled colour stored as an ARGB Int. */
data class ColourSwatch(val label: String, val argb: Int)
