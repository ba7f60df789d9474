package com.obdero.fitnessapp.sync

import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.SyncDao

class SyncEngine(
    private val dao: SyncDao,
) {
    /**
     * Applies one synced row to the local database, choosing insert, update or delete
     * for its collection.
     */
    private suspend fun applyRow(
        collection: String,
        id: String,
        data: Map<String, Any?>,
        provisionalUntil: Long?,
    ) {
        // The timestamp and deletion flag are read once from the remote map and feed the merge
        // decision for every collection.
        val remoteUpdatedAt = CloudModel.updatedAt(data)
        val remoteDeleted = CloudModel.isDeleted(data)

        // An unknown collection returns before dropPending, so its pending marker stays.
        when (collection) {
            "workouts" -> {
                val local = dao.workout(id)
                // A null local updatedAt means no local row exists. Any result other than INSERT,
                // UPDATE or DELETE returns early, which also leaves the row pending.
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> {
                        // The workout is inserted first because its generated Room id is the
                        // parent key for its sets.
                        val roomId = dao.insertWorkout(CloudModel.workoutFromCloud(id, data))
                        dao.insertSets(CloudModel.setsFromCloud(data, roomId))
                    }
                    SyncMerger.Action.UPDATE -> {
                        // UPDATE is handled only with an existing local row. The non-null
                        // assertion throws if the resolver returns it without one.
                        val row = local!!
                        dao.updateWorkout(CloudModel.workoutFromCloud(id, data, row.id))
                        // Old sets are removed before reinserting, so the local list matches the
                        // remote one instead of accumulating.
                        dao.deleteSets(row.id)
                        dao.insertSets(CloudModel.setsFromCloud(data, row.id))
                    }
                    SyncMerger.Action.DELETE -> dao.deleteWorkout(local!!)
                    else -> return
                }
            }
            "goals" -> {
                val local = dao.goal(id)
                // Built-in goals carry their local id after the "builtin-" prefix.
                val builtinId = id.removePrefix("builtin-").takeIf { id.startsWith("builtin-") }?.toLongOrNull() ?: 0L
                // builtinId is 0 unless the id is "builtin-" followed by a number. For example,
                // "builtin-7" gives 7 and "builtin-x" gives 0.
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertGoal(CloudModel.goalFromCloud(id, data, builtinId))
                    SyncMerger.Action.UPDATE -> dao.updateGoal(CloudModel.goalFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteGoal(local!!)
                    else -> return
                }
            }
            "sessions" -> {
                val local = dao.cardio(id)
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> {
                        val roomId = dao.insertCardio(CloudModel.sessionFromCloud(id, data))
                        dao.insertRoute(CloudModel.routeFromCloud(data, roomId))
                    }
                    SyncMerger.Action.UPDATE -> {
                        val row = local!!
                        dao.updateCardio(CloudModel.sessionFromCloud(id, data, row.id))
                        // This uses the same replace-all step as workout sets: the route is
                        // deleted and rebuilt from the remote data.
                        dao.deleteRoute(row.id)
                        dao.insertRoute(CloudModel.routeFromCloud(data, row.id))
                    }
                    SyncMerger.Action.DELETE -> dao.deleteCardio(local!!)
                    else -> return
                }
            }
            "waterEntries" -> {
                val local = dao.water(id)
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertWater(CloudModel.waterFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateWater(CloudModel.waterFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteWater(local!!)
                    else -> return
                }
            }
            "templates" -> {
                val local = dao.template(id)
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertTemplate(CloudModel.templateFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateTemplate(CloudModel.templateFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteTemplate(local!!)
                    else -> return
                }
            }
            "customExercises" -> {
                val local = dao.customExercise(id)
                when (applyRowResolve(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertCustomExercise(CloudModel.customExerciseFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateCustomExercise(CloudModel.customExerciseFromCloud(id, data))
                    SyncMerger.Action.DELETE -> dao.deleteCustomExercise(local!!)
                    else -> return
                }
            }
            else -> return
        }
        // Whatever we just applied is, by definition, no longer pending.
        dao.dropPending(collection, id)
    }
}
