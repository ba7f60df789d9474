/*
 * Gets the sync DAO from the app database when constructed, and holds a fixed, ordered list of
 * table names used for pulling.
 */
package com.obdero.fitnessapp.sync

import android.content.Context
import com.obdero.fitnessapp.data.FitnessDatabase
import com.obdero.fitnessapp.data.SyncDao

class SyncEngine(context: Context) {

    private val dao: SyncDao = FitnessDatabase.get(context).syncDao()

    companion object {
        // List order is the pull sequence, so inserting a table changes which tables come before
        // it.
        private val PULL_ORDER = listOf(
            "daily_logs",
            "workouts",
            "sets",
            "custom_foods",
            "saved_meals",
            "settings"
        )
    }
}
