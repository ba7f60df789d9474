package com.obdero.fitnessapp.achievement

/** A per-session measurement a badge can be gated on. */
enum class SessionMetric {
    /** Steps recorded in one session. */
    STEPS,
    /** Meters covered in one outdoor session. */
    OUTDOOR_DISTANCE_METERS,
}
