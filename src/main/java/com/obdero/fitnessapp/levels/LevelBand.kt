package com.obdero.fitnessapp.levels

import com.obdero.fitnessapp.xp.LevelName

/** The level bands that style the badge and emblem: the same brackets as the level names. */
typealias LevelBand = LevelName

/** The band's emblem asset. */
val LevelName.emblemFile: String get() = "levels/emblem_${name.lowercase()}.svg"
