package com.obdero.fitnessapp.sync

import android.content.Context
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.PendingChange
import com.obdero.fitnessapp.data.StreakDayEntity
import java.time.LocalDate

class SyncEngine private constructor(private val context: Context) {

    private val db = AppDatabase.get(context)
    private val dao = db.syncDao()

    // The goal id is the part of the doc id after the first '|'.
    private fun PendingChange.goalSyncId(): String = docId.substringAfter('|')

    private suspend fun applyStreak(data: Map<String, Any>, restoring: Boolean) {
        val streakDao = db.dailyStreakDao()
        val local = streakDao.get()
        val remoteEvaluated = (data["lastEvaluatedDay"] as? Number)?.toLong()
        // When the local streak is kept, nothing is written and any pending streak change stays
        // queued.
        if (SyncMerger.keepLocalStreak(
                local?.updatedAt, local?.lastEvaluatedDay,
                CloudModel.updatedAt(data), remoteEvaluated, restoring,
            )
        ) return
        streakDao.upsert(CloudModel.streakFromCloud(data, local))
        // The local streak was just replaced by the cloud copy, so its queued change is dropped;
        // otherwise the stale local value could be sent back.
        dao.dropPending("streak", "main")
    }

    private suspend fun applyDayExtras(date: LocalDate, data: Map<String, Any>, restoring: Boolean) {
        val dao = db.streakDayDao()
        CloudModel.snapshotFromCloud(date, data)?.let {
            if (restoring) dao.upsertSnapshot(it) else dao.insertSnapshot(it)
        }
        // Without a status, only the snapshot is applied.
        val status = CloudModel.streakStatusFromCloud(data) ?: return
        // Outside a restore, an existing day entry is kept as it is.
        if (!restoring && dao.streakDay(date) != null) return
        dao.upsertStreakDay(StreakDayEntity(date, status))
    }
}
