package com.obdero.fitnessapp.account

/** What produced a session check. */
enum class SessionTrigger {
    /**
     * These are plain tags with no fields; any ordinal comparison depends on this order.
     */
    LISTENER,
    FOREGROUND,
    WORKER,
}
