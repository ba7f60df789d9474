package com.obdero.fitnessapp.ui.friends

/**
 * File-private: only code in this file can create or read these.
 */
private data class Bit(val x: Float, val y: Float, val drift: Float, val color: Int)
