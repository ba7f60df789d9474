package com.obdero.fitnessapp.streak

import java.time.LocalDate

/**
 * The stored streak state; every change is computed by [StreakEngine].
 */
data class StreakState(
    /** The *completed* streak: never pre-advanced for an unlived future day. */
    val base: Int = 0,
    /** The longest streak reached. */
    val best: Int = 0,
    /** 0..3 banked streak savers (a new state starts full). */
    val saversLeft: Int = 3,
    /** Completed days counted toward the next saver; at [StreakEngine.SAVER_REFILL_DAYS] it earns +1 and the counter restarts. */
    val daysTowardNextSaver: Int = 0,
    /** The settlement cursor: the newest calendar day already judged. */
    val lastEvaluated: LocalDate? = null,
    /** The newest day covered by a saver, null if none. */
    val lastSavedDay: LocalDate? = null,
    /** The streak base at the moment of the newest saver-covered day. */
    val lastSavedStreak: Int = 0,
    /** Whether the notice for the newest saver-covered day has been shown. */
    val saverNoticeSeen: Boolean = true,
    /** The day a saver was most recently *earned*, null if none. */
    val lastSaverEarned: LocalDate? = null,
    /** Whether the saver-earned notice has been shown; unseen once a new saver is earned. */
    val saverEarnedNoticeSeen: Boolean = true,
)
