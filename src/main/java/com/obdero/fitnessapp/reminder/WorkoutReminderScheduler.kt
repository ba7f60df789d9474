package com.obdero.fitnessapp.reminder

import android.content.Context

/**
 * PLACEHOLDER on the sync branch only, so that SyncEngine compiles: the real scheduler is written on the
 * bg branch (issue 6, item 5). On merge, take that branch's version of this file.
 */
object WorkoutReminderScheduler {
    fun apply(context: Context, enabled: Boolean, hour: Int, minute: Int) = Unit
}
