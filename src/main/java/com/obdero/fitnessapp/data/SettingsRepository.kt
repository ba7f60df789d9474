package com.obdero.fitnessapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Single DataStore instance shared by the whole app.
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
