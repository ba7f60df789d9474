package com.obdero.fitnessapp.data

import java.time.LocalDate

/**
 * Step total for one date as reported by deviceId; phoneId may be null.
 */
data class RemoteDaySteps(
    val date: LocalDate,
    val deviceId: String,
    val steps: Long,
    val phoneId: String? = null
)
