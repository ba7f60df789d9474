/*
 * Models each outcome of a username lookup; only Found carries a user, and with it that user's
 * friendship Status.
 */
package com.obdero.fitnessapp.ui.friends

/** The find-by-username lookup outcome. */
sealed interface FindResult {
    data class Found(val uid: String, val username: String, val status: Status) : FindResult
    data class Problem(val text: String) : FindResult
    data object Self : FindResult
    data object NotFound : FindResult
    enum class Status { NEW, SENT, INCOMING, FRIENDS }
}
