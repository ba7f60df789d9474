package com.obdero.fitnessapp.steps

import java.time.LocalDate

/** One day's step count. */
data class DailySteps(val date: LocalDate, val steps: Int)
