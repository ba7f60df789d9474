package com.obdero.fitnessapp.account

import android.content.Context
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.share.ShareCardExporter
import com.obdero.fitnessapp.widget.WidgetUpdater
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shared "reset this phone" definition: clears the database, settings,
 * quote queue, setup prefs and cached files, then refills the defaults.
 */
object LocalWipe {

    /** SharedPreferences files that are deleted whole on a wipe. */
    val USER_PREFS: List<String> = listOf(
        "notification_state",
        STEP_PERMISSION_PREFS,
        LEGACY_STEP_BASELINE_PREFS
    )

    /**
     * Must stay const: USER_PREFS above is initialized first, and only inlined constants keep its
     * entries from being null.
     */
    const val STEP_PERMISSION_PREFS = "step_permission"
    const val LEGACY_STEP_BASELINE_PREFS = "daily_step_baseline"

    /** Wipes all local data of [session] and refreshes the widget. */
    suspend fun wipe(app: FitnessApplication, session: UserSession) {
        val context: Context = app

        wipe(
            context = context,
            db = session.db,
            clearSettings = app.settingsRepository::clearAll,
            resetQuotes = app.quoteRepository::reset,
            refill = {
                session.achievementRepository.prepopulateIfNeeded()
                session.goalRepository.prepopulateIfNeeded()
            }
        )

        // Redraw the widget so it stops showing the wiped data.
        WidgetUpdater.requestUpdate(context)
    }

    /**
     * Runs the wipe steps in order: tables, settings, quotes, prefs, cached
     * files, then the refill.
     *
     * The repository calls and the refill are passed in rather than reached
     * through the application, and the database is passed explicitly.
     */
    suspend fun wipe(
        context: Context,
        db: AppDatabase,
        clearSettings: suspend () -> Unit,
        resetQuotes: suspend () -> Unit,
        refill: suspend () -> Unit
    ) {
        // Off the main thread: clearAllTables() is blocking and Room rejects
        // main-thread callers.
        withContext(Dispatchers.IO) { db.clearAllTables() }

        // If any step throws, the later steps never run and the phone is left partly wiped.
        clearSettings()
        resetQuotes()

        USER_PREFS.forEach(context::deleteSharedPreferences)
        // Deleting files is blocking disk I/O, so it runs on the IO dispatcher like the table
        // clear.
        withContext(Dispatchers.IO) {
            ShareCardExporter.deleteAllImages(context)
            // The Boolean result is ignored, so a partly deleted cache does not stop the refill.
            mapTileCache(context).deleteRecursively()
        }

        // The refill comes last so that clearAllTables cannot erase the rows it prepopulates.
        refill()
    }

    /** osmdroid's tile cache under the cacheDir. */
    fun mapTileCache(context: Context): File =
        File(context.cacheDir, "osmdroid/tiles")
}
