package com.obdero.fitnessapp.streak

import java.time.LocalDate

/** A day's status plus the streak state after it. */
data class DayVerdict(val date: LocalDate, val status: DayStatus, val after: StreakState)
