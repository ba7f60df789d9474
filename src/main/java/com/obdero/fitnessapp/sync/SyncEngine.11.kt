package com.obdero.fitnessapp.sync

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.PendingChange
import com.obdero.fitnessapp.data.SettingsRepository
import java.time.LocalDate
import java.time.ZoneId

class SyncEngine(
    private val context: Context,
    private val db: AppDatabase,
    private val settingsRepository: SettingsRepository
) {
    private val dao = db.syncDao()

    /**
     * Adds the Firestore write for one outbox entry to [batch]. Whole-document collections get a
     * tombstone when the local row no longer exists; day documents are merged field by field.
     */
    private suspend fun addWrite(batch: WriteBatch, change: PendingChange, now: Long) {
        val id = change.docId
        // Added to every write so the server stamps each document with its own commit time,
        // whatever clock the device has.
        val stamp = mapOf("serverUpdatedAt" to FieldValue.serverTimestamp())

        // Writes the whole document, or a tombstone when the local row is gone.
        fun put(collection: String, doc: Map<String, Any>?) {
            // A plain set replaces the whole document, so a tombstone drops every earlier field;
            // stamp is added last so it always wins.
            batch.set(
                user().collection(collection).document(id),
                (doc ?: CloudModel.tombstone(now)) + stamp
            )
        }

        when (change.collection) {
            "profile" -> {
                // A single-document collection always goes to "main" whatever the docId; with no
                // local row the entry adds no write.
                val profile = dao.profile() ?: return
                val doc = user().collection("profile").document("main")
                batch.set(doc, CloudModel.profileToCloud(profile, settingsRepository.current()) + stamp)
            }
            "streak" -> {
                val streak = db.dailyStreakDao().get() ?: return
                batch.set(
                    user().collection("streak").document("main"),
                    CloudModel.streakToCloud(streak) + stamp
                )
            }
            "progress" -> {
                val progress = db.xpDao().progress() ?: return
                batch.set(
                    user().collection("progress").document("main"),
                    CloudModel.progressToCloud(progress) + stamp
                )
            }
            "achievements" -> {
                // A non-numeric docId, a missing row or a null cloud form all leave the batch
                // unchanged.
                val achievement = dao.achievement(id.toLongOrNull() ?: return) ?: return
                val doc = CloudModel.achievementToCloud(achievement) ?: return
                batch.set(user().collection("achievements").document(id), doc + stamp)
            }
            "xp" -> {
                // docId is "type|refId"
                val (type, refId) = id.substringBefore('|') to id.substringAfter('|')
                // With no '|' in docId, type and refId both become the whole id.
                val event = db.xpDao().event(type, refId) ?: return
                batch.set(user().collection("xp").document(id), CloudModel.xpToCloud(event) + stamp)
            }
            "workouts" -> {
                val row = dao.workout(id)
                put("workouts", row?.let { CloudModel.workoutToCloud(it, dao.sets(it.id)) })
            }
            "goals" -> {
                val row = dao.goal(id)
                put("goals", row?.let { CloudModel.goalToCloud(it) })
            }
            "sessions" -> {
                val row = dao.cardio(id)
                put("sessions", row?.let { CloudModel.sessionToCloud(it, dao.route(it.id)) })
            }
            "templates" -> {
                val row = dao.template(id)
                put("templates", row?.let { CloudModel.templateToCloud(it) })
            }
            "customExercises" -> {
                val row = dao.customExercise(id)
                put("customExercises", row?.let { CloudModel.customExerciseToCloud(it) })
            }
            "waterEntries" -> {
                val row = dao.water(id)
                put("waterEntries", row?.let { CloudModel.waterToCloud(it) })
            }
            "dayGoals" -> {
                // docId is "yyyy-MM-dd|goalSyncId". One completion is merged into the day doc's
                // completedGoals map; a deleted completion removes its field instead.
                val day = id.substringBefore('|')
                val goalSyncId = id.substringAfter('|')
                val date = runCatching { LocalDate.parse(day) }.getOrNull() ?: return
                // The day starts at local midnight in the device's current zone, so the same date
                // string can pick different rows after a zone change.
                val dayStartMs = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // With no completion found, the field is deleted just as for a deleted entry.
                val completedAt = if (change.deleted) null
                else dao.completedAt(dayStartMs, goalSyncId)
                batch.set(
                    user().collection("days").document(day),
                    mapOf(
                        "completedGoals" to mapOf(goalSyncId to (completedAt ?: FieldValue.delete()))
                    ) + stamp,
                    SetOptions.merge()
                )
            }
            "days" -> {
                // Own steps for the day plus, for every own device listed, the phone it belongs to.
                val date = runCatching { LocalDate.parse(id) }.getOrNull() ?: return
                val ownSteps = dao.ownSteps(date)
                // The current device is listed only when it has steps for that day.
                val segments = dao.ownPastDevicesOn(date) + listOfNotNull(getDeviceId().takeIf { ownSteps != null })
                if (segments.isEmpty()) return
                val phoneOf = mutableMapOf<String, String>()
                segments.forEach { phoneOf[it] = getPhoneId() }
                val doc = mutableMapOf<String, Any>("phoneOf" to phoneOf, "updatedAt" to now)
                if (ownSteps != null) {
                    // Merge also merges nested maps, so other devices' entries in stepsByDevice
                    // are kept.
                    doc["stepsByDevice"] = mapOf(getDeviceId() to ownSteps)
                }
                batch.set(user().collection("days").document(id), doc + stamp, SetOptions.merge())
            }
            "dayExtras" -> {
                val date = runCatching { LocalDate.parse(id) }.getOrNull() ?: return
                val extras = db.streakDayDao().snapshot(date)
                val streakDay = db.streakDayDao().streakDay(date)
                val clean = CloudModel.dayExtrasToCloud(extras, streakDay)
                // Skipping avoids creating a day document that holds only the server stamp.
                if (clean.isEmpty()) return
                // Merged into the day doc so fields written by other collections survive.
                batch.set(user().collection("days").document(id), clean + stamp, SetOptions.merge())
            }
        }
    }

    companion object {
        /**
         * For example, "workouts" gives "pull:workouts".
         */
        private fun cursorKey(collection: String) = "pull:$collection"

        /**
         * Sub-microsecond precision is dropped, for example 2 s and 500_000_000 ns give 2_500_000.
         */
        private fun Timestamp.toMicros(): Long = seconds * 1_000_000L + nanoseconds / 1000
        /**
         * Inverse of toMicros, so 2_500_000 gives 2 s and 500_000_000 ns.
         */
        private fun Long.toTimestamp(): Timestamp =
            Timestamp(this / 1_000_000L, (this % 1_000_000L * 1000L).toInt())
    }
}
