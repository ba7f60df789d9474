package com.obdero.fitnessapp.share

/** A colour at a position along the gradient axis, `0…1`. */
data class Stop(val color: Int, val at: Float)
