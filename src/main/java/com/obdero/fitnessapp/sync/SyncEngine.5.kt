package com.obdero.fitnessapp.sync

import android.database.SQLException
import android.util.Log
import androidx.room.withTransaction
import com.google.firebase.firestore.DocumentSnapshot
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import java.util.concurrent.CancellationException

class SyncEngine(
    private val db: AppDatabase,
    private val dao: SyncDao
) {

    // Applies cloud documents of one collection in a single transaction and advances its cursor.
    internal suspend fun applyLocked(collection: String, docs: List<DocumentSnapshot>, provisionalUntil: Long?) {
        var deferredAppSettings: Map<String, Any>? = null
        db.withTransaction {
            // Mark that cloud data is being applied.
            dao.setState(SyncStateEntry("applying", 1))
            // With no stored cursor, counting starts from zero.
            var maxCursor = dao.state(cursorKey(collection)) ?: 0L
            for (d in docs) {
                // A document without data is skipped without moving the cursor.
                val data = d.data ?: continue
                try {
                    when (collection) {
                        "profile" -> {
                            val openingApp = applyProfile(data, provisionalUntil != null)
                            if (openingApp) deferredAppSettings = data
                        }
                        "days" -> applyDay(d.id, data, provisionalUntil != null)
                        "achievements" -> applyAchievement(d.id, data)
                        "streak" -> applyStreak(data, provisionalUntil != null)
                        "progress" -> {
                            // Merge the cloud progress with the local row.
                            db.xpDao().upsertProgress(
                                CloudModel.progressMerged(data, db.xpDao().progress())
                            )
                        }
                        "xp" -> CloudModel.xpFromCloud(data)?.let { db.xpDao().insert(it) }
                        else -> applyRow(collection, d.id, data, provisionalUntil)
                    }
                } catch (throwable: RuntimeException) {
                    // Skip an unreadable document, but let database errors and cancellation through.
                    if (throwable is SQLException || throwable is CancellationException) throw throwable
                    Log.e("SyncEngine", "Skipping unreadable $collection/${d.id}", throwable)
                }
                // Read after the try, so a skipped document still advances the cursor and is not
                // fetched again; the cursor never moves backward.
                d.getTimestamp("serverUpdatedAt")?.let { maxCursor = maxOf(maxCursor, toMicros(it)) }
            }
            dao.setState(SyncStateEntry(cursorKey(collection), maxCursor))
            // Cleared in the same transaction that set it, so a rollback discards both writes.
            dao.setState(SyncStateEntry("applying", 0))
        }
        // Runs only after the transaction commits, and never if it throws; when several profile
        // documents ask for it, only the last one's data is applied.
        deferredAppSettings?.let { settings ->
            applySettings(settings)
        }
    }

    private suspend fun deletedLocally(collection: String, id: String): Boolean {
        return dao.pendingChange(collection, id)?.deleted == true
    }

}
