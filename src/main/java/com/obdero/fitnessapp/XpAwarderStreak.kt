/*
 * Records a streak day of the given length, dated with today's date in the system default time
 * zone.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.xp.XpAwarder
import java.time.LocalDate

suspend fun XpAwarder.recordStreakDay(length: Int) {
    onStreakDay(LocalDate.now(), length)
}
