/*
 * Immutable value pairing a month-start Long with an Int count.
 */
package com.obdero.fitnessapp.ui.history

data class MonthOption(
    val monthStart: Long,
    val count: Int
)
