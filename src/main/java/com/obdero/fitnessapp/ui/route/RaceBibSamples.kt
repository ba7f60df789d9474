/*
 * Exposes a composable preview lambda that draws RaceBib inside 16dp padding, for a LevelStatus
 * whose xp is 1200 above what LevelCalculator.totalXpForLevel gives for level 43.
 */
package com.obdero.fitnessapp.ui.route

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus

internal object RaceBibSamples {

  val raceBibPreview: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(all = 16.dp)) {
      RaceBib(
        status = LevelStatus(
          xp = LevelCalculator.totalXpForLevel(
            level = 43,
          ) + 1200,
        ),
      )
    }
  }
}
