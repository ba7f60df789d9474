package com.obdero.fitnessapp.data

/** A change to a document in a collection, ordered by [seq]. */
data class PendingChange(
    val collection: String,
    val docId: String,
    val deleted: Boolean,
    val seq: Long,
)
