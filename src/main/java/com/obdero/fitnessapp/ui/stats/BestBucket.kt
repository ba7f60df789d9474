package com.obdero.fitnessapp.ui.stats

/** A best bucket: where it starts, its value, and whether it covers a month. */
data class BestBucket(val start: Long, val value: Double, val isMonth: Boolean)
