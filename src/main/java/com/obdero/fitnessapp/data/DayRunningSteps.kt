/*
 * Holds one date's step counts: all steps and those outside sessions.
 */
package com.obdero.fitnessapp.data

import java.time.LocalDate

data class DayRunningSteps(val date: LocalDate, val allSteps: Int, val outsideSessionSteps: Int)
