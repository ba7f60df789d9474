package com.obdero.fitnessapp.share

/**
 * Where the user stands, for the share card's pill, with an optional [title].
 */
data class ShareLevel(val level: Int, val name: String, val title: String? = null)
