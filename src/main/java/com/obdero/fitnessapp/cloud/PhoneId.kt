package com.obdero.fitnessapp.cloud

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A stable per-install identifier for this phone. It is generated once and stored as a tiny
 * file in app-private storage that is excluded from backup (`noBackupFilesDir`).
 */
object PhoneId {

    private const val FILE_NAME = "phone_id"

    @Volatile
    private var cached: String? = null

    /** Returns this phone's id, creating and persisting it on first use. */
    fun get(context: Context): String {
        // @Volatile lets this unlocked check see an id cached under the lock.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val file = File(context.applicationContext.noBackupFilesDir, FILE_NAME)
            // A missing, unreadable or blank file gets a fresh id written over it. If writing
            // throws, nothing is cached.
            val existing = runCatching { file.readText().trim() }.getOrNull().orEmpty().ifEmpty { null }
            val id = existing ?: UUID.randomUUID().toString().also { file.writeText(it) }
            cached = id
            return id
        }
    }
}
