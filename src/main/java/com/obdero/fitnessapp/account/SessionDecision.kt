package com.obdero.fitnessapp.account

/** What the app should do about the local data after a poll. */
enum class SessionDecision {
    IGNORE,

    KEEP,

    RECLAIM,

    KICK
}
