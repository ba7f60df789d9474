package com.obdero.fitnessapp

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences store backing the quote deck. */
private val Context.quoteDataStore: DataStore<Preferences> by preferencesDataStore(name = "quote_deck")
