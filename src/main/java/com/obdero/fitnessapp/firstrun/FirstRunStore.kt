package com.obdero.fitnessapp.firstrun

/** The two pieces of one-time-onboarding state — "intro seen" and the set of seen tip ids. */
interface FirstRunStore {
    var introSeen: Boolean
    /**
     * Ids passed to markTipSeen, kept until clearTips forgets them.
     */
    fun getSeenTips(): Set<String>
    fun markTipSeen(id: String)

    /** Forget which tips were seen. */
    fun clearTips()
}
