package com.obdero.fitnessapp.whatsnew

/**
 * Wires [WhatsNewPolicy] to a [SeenVersionStore] and the running app's version.
 *
 * Pure Kotlin (no Android dependencies) so the stamp-on-start and
 * show-at-most-once-per-version rules can be verified without a device.
 *
 * @param store where the last-seen version is persisted across launches.
 * @param currentVersionCode the version code of the running build.
 * @param freshInstall whether this install is a first install rather than an upgrade.
 * @param notes the release notes this build knows about; defaults to [ReleaseNotes.all].
 */
class WhatsNew(
    private val store: SeenVersionStore,
    private val currentVersionCode: Int,
    private val freshInstall: Boolean,
    private val notes: List<ReleaseNote> = ReleaseNotes.all,
) {
    /** The release note for the currently running version, or null if none exists yet. */
    val currentNote: ReleaseNote?
        get() = notes.firstOrNull { it.versionCode == currentVersionCode }

    /**
     * Stamps the current version into the store on a fresh install's very first
     * launch, so the user is never treated as "just updated" to the build they
     * already have. No-op on updates or if already stamped.
     */
    fun onAppStart() {
        // Stamps only while nothing is stored, so later launches of a fresh install never
        // overwrite a recorded version.
        if (freshInstall && store.lastSeenVersionCode == null) {
            store.lastSeenVersionCode = currentVersionCode
        }
    }

    /**
     * Decides whether to show the current version's "What's New" sheet to the
     * user this launch, and advances the store accordingly:
     *
     * - [WhatsNewDecision.SHOW] -> returns the current [ReleaseNote], caller opens
     *   the sheet. Does NOT advance the store here; see [markShown].
     * - [WhatsNewDecision.MARK_SEEN] -> nothing to show (fresh install, no entry
     *   for this version, or launch away from Home); advance the store to the
     *   current version immediately and return null.
     * - [WhatsNewDecision.NOTHING] -> returns null and leaves the store untouched.
     */
    fun onLaunch(startedAtHome: Boolean): ReleaseNote? {
        val note = currentNote
        // After onAppStart stamps a fresh install, lastSeen equals the current code, so this
        // yields NOTHING rather than MARK_SEEN.
        return when (WhatsNewPolicy.decide(currentVersionCode, store.lastSeenVersionCode, freshInstall, startedAtHome, note)) {
            // The store is not advanced here; the caller must call markShown once the sheet is
            // shown, or it shows again next launch.
            WhatsNewDecision.SHOW -> note
            WhatsNewDecision.MARK_SEEN -> {
                markShown()
                null
            }
            WhatsNewDecision.NOTHING -> null
        }
    }

    /**
     * Advances the last-seen version to the current build. Idempotent and
     * monotonic: a no-op if the store is already at or ahead of
     * [currentVersionCode].
     */
    fun markShown() {
        // Null counts as lower than any code, so an unset store always gets written (null becomes
        // 3 when running 3).
        val lastSeen = store.lastSeenVersionCode ?: Int.MIN_VALUE
        // Strictly less, so a downgrade never moves the store back: stored 3, running 2 leaves 3.
        if (lastSeen < currentVersionCode) {
            store.lastSeenVersionCode = currentVersionCode
        }
    }
}
