package com.obdero.fitnessapp.share

/** One stat on the share card: a value with its label and an optional unit. */
data class ShareStat(val label: String, val value: String, val unit: String = "")
