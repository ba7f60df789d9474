package com.obdero.fitnessapp.whatsnew

/**
 * Pure decision logic for the "What's New" sheet's show-at-most-once-per-version
 * rule. Kept free of Android dependencies so it can be unit-tested directly.
 *
 * Guarantees (see [decide]):
 *  - At most one sheet per version code: once a version (or a newer one) is
 *    recorded as seen, nothing is shown for it again.
 *  - A fresh install is never treated as "just updated": the version seen on
 *    first launch is treated as already acknowledged (silent, record only).
 *  - The sheet never interrupts mid-flow: show only when launch landed on Home.
 */
object WhatsNewPolicy {

    /**
     * @param currentVersionCode the version code of the running build.
     * @param lastSeen the version code we last marked as seen, or
     *   null if it has never been persisted (fresh install / pre-feature upgrade).
     * @param freshInstall whether this is the first launch of a brand-new install
     *   — i.e. lastSeen was null *because install* (rather than because
     *   the user upgraded from a build predating this feature).
     * @param startedAtHome whether launch landed on the Home tab,
     *   as opposed to mid-onboarding or any other startup screen.
     * @param note the release note for the current version, or null if
     *   no note has been registered for it.
     */
    fun decide(
        currentVersionCode: Int,
        lastSeen: Int?,
        freshInstall: Boolean,
        startedAtHome: Boolean,
        note: ReleaseNote?,
    ): WhatsNewDecision = when {
        // We've already seen this version's note (or newer): nothing to do.
        lastSeen != null && currentVersionCode <= lastSeen -> WhatsNewDecision.NOTHING

        // First launch of a brand-new install: record the current version as seen
        // so a subsequent *upgrade* (to a newer build) is what triggers the sheet —
        // never a fresh install. Silent record.
        freshInstall -> WhatsNewDecision.MARK_SEEN

        // Unseen version reached the Home tab and we have a note to show: surface it.
        startedAtHome && note != null -> WhatsNewDecision.SHOW

        // Unseen version but no note, or launch landed away from Home:
        // stay silent and record the version as seen.
        else -> WhatsNewDecision.MARK_SEEN
    }
}
