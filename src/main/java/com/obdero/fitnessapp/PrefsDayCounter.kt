package com.obdero.fitnessapp

import android.content.SharedPreferences

import com.obdero.fitnessapp.friends.Overtakes

import java.time.LocalDate

/** Per-day counter backed by SharedPreferences, keyed by the day's ISO date. */
internal class PrefsDayCounter(private val prefs: SharedPreferences) : Overtakes.DayCounter {
    /**
     * A missing day reads 0, so two add calls on one day give 2.
     */
    override fun get(day: LocalDate): Int = prefs.getInt(day.toString(), 0)
    override fun add(day: LocalDate) {
        // Only the given day's count is kept; every earlier day's entry is wiped.
        prefs.edit().clear().putInt(day.toString(), get(day) + 1).apply()
    }
}
