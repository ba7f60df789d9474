/*
 * Keeps one LocalSession as a single pipe-separated line of text, written by write and turned back
 * into a session by parse through read. Any read failure, including a missing file, yields null
 * rather than an exception.
 */
package com.obdero.fitnessapp.cloud

import android.content.Context
import android.os.Build
import com.obdero.fitnessapp.account.LocalSession
import com.obdero.fitnessapp.account.LocalSessionStore
import java.io.File

/**
 * A [LocalSessionStore] backed by one small file in no-backup storage.
 */
class SessionFile(context: Context) : LocalSessionStore {

    /**
     * Android leaves noBackupFilesDir out of automatic backup.
     */
    private val file = File(context.applicationContext.noBackupFilesDir, FILE_NAME)

    /**
     * Both methods lock this instance, so a read cannot interleave with a write on it.
     */
    @Synchronized
    override fun read(): LocalSession? =
        runCatching { parse(file.readText()) }.getOrNull()

    @Synchronized
    override fun write(session: LocalSession?) {
        if (session == null) {
            file.delete()
        } else {
            // A null uid becomes an empty first field, e.g. "|s1|false|42", which parse returns as
            // uid null, sessionId s1.
            file.writeText(
                "${session.uid.orEmpty()}|${session.sessionId}|" +
                    "${session.claimed}|${session.lastSeenAt}",
            )
        }
    }

    companion object {
        private const val FILE_NAME = "device_session"

        /** Accepts both the 4-field form and the 3-field form. */
        fun parse(text: String): LocalSession? {
            val parts = text.trim().split('|')
            val session = when (parts.size) {
                // The three-field form carries no uid, and only the exact text "CLAIMED" counts as
                // claimed.
                3 -> LocalSession(
                    uid = null,
                    sessionId = parts[0],
                    claimed = parts[1] == "CLAIMED",
                    lastSeenAt = parts[2].toLong(),
                )
                // toBooleanStrict throws on anything but "true" or "false", which read turns into
                // null.
                4 -> LocalSession(
                    uid = parts[0].ifEmpty { null },
                    sessionId = parts[1],
                    claimed = parts[2].toBooleanStrict(),
                    lastSeenAt = parts[3].toLong(),
                )
                else -> null
            }
            return session?.takeIf { it.sessionId.isNotBlank() }
        }

        /** Manufacturer with its first letter capitalised, then the model; just the model if it already starts with the manufacturer. */
        fun deviceName(): String {
            val maker = Build.MANUFACTURER.orEmpty()
                .replaceFirstChar { it.uppercase() }
            val model = Build.MODEL.orEmpty()
            // An empty manufacturer matches every model, so the model is returned alone.
            return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
        }
    }
}
