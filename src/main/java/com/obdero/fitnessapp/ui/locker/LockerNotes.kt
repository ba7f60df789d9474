/*
 * Keeps a reusable composable lambda that, run inside a column scope, emits one secondary-coloured
 * body text, so callers can pass it wherever card content is expected.
 */
package com.obdero.fitnessapp.ui.locker

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType

internal object LockerNotes {
  /** Card content telling the player when titles unlock. */
  internal val titlesLockedNote: @Composable ColumnScope.() -> Unit = {
      Text(
          text = "Titles come at level 3.",
          color = FitTextSecondary,
          style = FitType.body,
      )
  }
}
