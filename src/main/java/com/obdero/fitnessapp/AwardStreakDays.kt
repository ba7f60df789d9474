package com.obdero.fitnessapp

import com.obdero.fitnessapp.streak.DayStatus
import com.obdero.fitnessapp.streak.DayVerdict
import com.obdero.fitnessapp.xp.XpAwarder

/**
 * Awards streak XP for each rolled day whose verdict ended COMPLETED.
 * Days with any other status award nothing.
 */
class AwardStreakDays(
    private val awarder: XpAwarder,
) : suspend (List<DayVerdict>) -> Unit {

    override suspend operator fun invoke(verdicts: List<DayVerdict>) {
        for (v in verdicts) {
            if (v.status == DayStatus.COMPLETED) {
                // Each COMPLETED verdict awards separately, so two verdicts for one date award
                // twice; an empty list awards nothing.
                awarder.onStreakDay(v.date, v.after.base)
            }
        }
    }
}
