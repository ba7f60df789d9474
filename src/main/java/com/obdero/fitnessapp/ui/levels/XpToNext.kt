package com.obdero.fitnessapp.ui.levels

import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus

/** The XP still needed for the next level: "150 XP to level 4". */
fun xpToNext(status: LevelStatus): String =
    "${Units.count(LevelCalculator.xpTo(status.level + 1, status.xp))} XP to level ${status.level + 1}"
