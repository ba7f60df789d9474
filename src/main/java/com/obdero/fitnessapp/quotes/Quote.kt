/*
 * Holds one quote with optional character, anime and tags; attribution appears only when a
 * character is set, and the key hashes the text alone.
 */
package com.obdero.fitnessapp.quotes

data class Quote(
    val text: String,
    val character: String? = null,
    val anime: String? = null,
    val tags: List<String> = emptyList(),
) {
    val attribution: String?
        get() = when {
            character != null && anime != null -> "— $character, $anime"
            character != null -> "— $character"
            else -> null
        }

    val key: String
        get() = sha256(text).take(16)
}
