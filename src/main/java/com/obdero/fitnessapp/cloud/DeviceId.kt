package com.obdero.fitnessapp.cloud

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A stable, app-generated identifier for this device.
 *
 * <p>The id is stored in a plain file in the no-backup files directory, via
 * [File.readText]/[File.writeText], rather than in SharedPreferences.
 */
object DeviceId {
    private const val FILE_NAME = "device_id"

    // Ids this install used before being reset, one per line.
    private const val PAST_FILE_NAME = "past_device_ids"

    @Volatile
    private var cached: String? = null

    /**
     * The stored id, or a newly generated (and persisted) one on first call.
     */
    fun get(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two threads racing past the first check can't
            // generate and write two different ids.
            cached?.let { return it }
            val dir = context.applicationContext.noBackupFilesDir
            val file = File(dir, FILE_NAME)
            // A missing, unreadable or blank file counts as no id, so a fresh one is generated.
            val existing = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            val value = existing ?: UUID.randomUUID().toString().also { file.writeText(it) }
            cached = value
            return value
        }
    }

    /**
     * Discards the stored id, recording it in the past ids list. The next call to [get]
     * generates a new id.
     */
    fun reset(context: Context) {
        synchronized(this) {
            val dir = context.applicationContext.noBackupFilesDir
            val file = File(dir, FILE_NAME)
            val oldId = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            if (oldId != null) {
                // Recorded before the delete so the old id survives even if the delete fails.
                File(dir, PAST_FILE_NAME).appendText("$oldId\n")
            }
            file.delete()
            // Without clearing, [get] would keep returning the discarded id from memory.
            cached = null
        }
    }

    /**
     * Removes all recorded past ids.
     *
     * @return `true` if the ids file existed and was deleted, `false` otherwise.
     */
    fun forgetPast(context: Context): Boolean {
        synchronized(this) {
            val dir = context.applicationContext.noBackupFilesDir
            return File(dir, PAST_FILE_NAME).delete()
        }
    }

    /**
     * The set of recorded past ids (blank lines removed, whitespace trimmed).
     */
    fun pastIds(context: Context): Set<String> {
        // Not synchronized. A missing file yields an empty set.
        return runCatching {
            val dir = context.applicationContext.noBackupFilesDir
            File(dir, PAST_FILE_NAME).readLines()
        }
            .getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }
}
