package com.obdero.fitnessapp.data

import androidx.room.Entity

/** A change to a document in a collection, ordered by [seq]. */
@Entity(tableName = "pending_changes", primaryKeys = ["collection", "docId"])
data class PendingChange(
    val collection: String,
    val docId: String,
    val deleted: Boolean,
    val seq: Long,
)
