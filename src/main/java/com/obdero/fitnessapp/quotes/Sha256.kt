/*
 * Hashes a string's UTF-8 bytes with SHA-256, returning 64 lowercase hex characters.
 */
package com.obdero.fitnessapp.quotes

import java.security.MessageDigest

internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") {
        "%02x".format(it)
    }
