package com.obdero.fitnessapp.data

// SQL fragments for the step bucket queries. A bucket is in a session when it overlaps a
// non-manual cardio session; it counts as running at 140 or more steps per minute.
internal const val IN_SESSION = "EXISTS (SELECT 1 FROM cardio_sessions c WHERE c.manualEntry = 0 AND c.date < (b.endMinute + 1) * 60000 AND c.date + c.durationSec * 1000 > (b.endMinute - b.minutes + 1) * 60000)"

/**
 * Per-minute average: a 5-minute bucket counts as running from 700 steps.
 */
internal const val IS_RUNNING = "b.steps >= 140 * b.minutes"
