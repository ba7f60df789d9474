/*
 * Saved shuffle state: key order, next index, key-set fingerprint, last shown key.
 */
package com.obdero.fitnessapp.quotes

data class DeckState(
    val order: List<String>,
    val position: Int,
    val fingerprint: String,
    val lastShown: String?,
)
