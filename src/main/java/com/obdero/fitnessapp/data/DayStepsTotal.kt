/*
 * Pairs a calendar date with its total step count as a Long.
 */
package com.obdero.fitnessapp.data

import java.time.LocalDate

data class DayStepsTotal(val date: LocalDate, val steps: Long)
