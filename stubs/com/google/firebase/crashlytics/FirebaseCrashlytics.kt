// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), a crash-reporting
// service that isn't served here: a plain stand-in that accepts the app's calls and reports nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    /** Accepted; nothing is collected either way. */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) = Unit

    /** Accepted; there are no reports to attach the key to. */
    fun setCustomKey(key: String, value: String) = Unit

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
