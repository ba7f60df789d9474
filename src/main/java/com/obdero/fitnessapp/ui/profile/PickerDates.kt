package com.obdero.fitnessapp.ui.profile

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** The Material date picker's millis (UTC midnight) for the local day of this instant. */
fun Long.localMidnightToUtc(): Long =
    Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
        .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/** Local midnight of the day a date picker's UTC-midnight millis stand for. */
fun Long.utcToLocalMidnight(): Long =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
