package com.obdero.fitnessapp.data

import androidx.room.TypeConverter
import java.time.LocalDate

/** Persists [LocalDate] as its epoch day for Room. */
class LocalDateConverter {
    /**
     * Whole days only; the round trip is exact because LocalDate has no time or zone.
     */
    @TypeConverter fun toEpochDay(date: LocalDate): Long = date.toEpochDay()
    @TypeConverter fun fromEpochDay(epochDay: Long): LocalDate = LocalDate.ofEpochDay(epochDay)
}
