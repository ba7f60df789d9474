/*
 * Records uncaught exceptions to a file before passing them on. install wraps the current default
 * handler, and record appends a stamped stack trace and trims the file.
 */
package com.obdero.fitnessapp.crash

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Keeps the last crashes on the device: an uncaught exception is appended to [FILE] in the app's
 * files, with the time, the app version and the thread, before the previous handler (the
 * system's, which ends the process) runs. The file keeps only its newest part.
 */
object CrashLog {

    const val FILE = "crash_log.txt"
    private const val MAX_CHARS = 64_000

    /**
     * Each call wraps whatever handler is already in place, so calling it twice records every
     * crash twice; it needs to be called once, early.
     */
    fun install(context: Context, version: String) {
        val file = File(context.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must never hide the crash itself, so a failed write is ignored.
            runCatching { record(file, version, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun record(file: File, version: String, thread: Thread, error: Throwable) {
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        val entry = "--- ${java.util.Date()} · $version · thread ${thread.name}\n$trace\n"
        val old = if (file.exists()) file.readText() else ""
        // The whole file is rewritten each time. With 63,000 old characters and a 2,000-character
        // entry, the oldest 1,000 are dropped, which can cut the first kept entry mid-line.
        file.writeText((old + entry).takeLast(MAX_CHARS))
    }
}
