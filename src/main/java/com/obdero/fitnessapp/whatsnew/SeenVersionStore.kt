package com.obdero.fitnessapp.whatsnew

/**
 * Persists the version code the user was last shown a "What's New" entry for.
 *
 * Abstracted as an interface so [WhatsNew]'s read/write behavior can be unit-tested
 * without Android's SharedPreferences, while [PrefsSeenVersionStore] is the real
 * SharedPreferences-backed implementation used at runtime.
 */
interface SeenVersionStore {
    /** The last version code we marked as seen, or null if it has never been set. */
    var lastSeenVersionCode: Int?
}
