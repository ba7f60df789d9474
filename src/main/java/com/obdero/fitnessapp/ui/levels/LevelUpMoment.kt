package com.obdero.fitnessapp.ui.levels

/**
 * A level-up to celebrate: the rise from level [from] to level [to], and the
 * milestone levels [collected] along the way.
 */
data class LevelUpMoment(
    val from: Int,
    val to: Int,
    val collected: List<Int>,
)
