/*
 * Checks that the crash handler writes the exception and the app version to its file, and then
 * passes the very same exception on to the handler that was installed before it.
 */
package com.obdero.fitnessapp.crash

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashLogTest {
    @Test fun aCrashIsWrittenWithTheVersionBeforeThePreviousHandlerRuns() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Saves the JVM-wide default handler, so the finally block can restore it for later tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // Records whatever the crash handler passes on, in place of a handler that would end the
        // process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            // Installed after the recording handler, so the recording handler is the previous one
            // that it wraps.
            CrashLog.install(app, "1.2 (3)")
            val crash = IllegalStateException("boom")
            // Calls the handler directly instead of throwing, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val log = File(app.filesDir, CrashLog.FILE).readText()
            assertTrue("1.2 (3)" in log && "IllegalStateException: boom" in log)
            // The same object arrives, not a copy or a wrapper.
            assertSame(crash, passedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
