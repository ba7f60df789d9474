package com.obdero.fitnessapp.whatsnew

/**
 * What the app should do at launch time w.r.t. the "What's New" sheet.
 */
enum class WhatsNewDecision {
    /**
     * Show the release note for the current version. Only ever returned when
     * the caller indicates launch happened from Home (see [WhatsNewPolicy.decide]).
     */
    SHOW,

    /**
     * Advance the last-seen version to the current one without showing anything
     * (fresh install, no note for this version, or launch away from Home).
     */
    MARK_SEEN,

    /** No-op: this version (or a newer one) has already been seen. */
    NOTHING,
}
