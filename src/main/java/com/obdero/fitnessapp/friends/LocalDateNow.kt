package com.obdero.fitnessapp.friends

import java.time.LocalDate

/** Function reference to [LocalDate.now], used as the default source of "today". */
private object LocalDateNow : () -> LocalDate {
    /**
     * Reads the system clock in the default time zone on every call.
     */
    override fun invoke() = LocalDate.now()
}
