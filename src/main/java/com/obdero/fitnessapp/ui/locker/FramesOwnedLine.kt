package com.obdero.fitnessapp.ui.locker

import com.obdero.fitnessapp.levels.FrameTier
import com.obdero.fitnessapp.xp.LevelStatus

/** The locker card's line: how many of the frames are owned, "2 of 10 frames". */
fun framesOwnedLine(status: LevelStatus): String = "${status.ownedFrames.size} of ${FrameTier.entries.size} frames"
