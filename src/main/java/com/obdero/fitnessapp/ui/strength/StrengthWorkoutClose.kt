package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

/**
 * Wraps close as a reusable callback bound to these three values.
 */
private class StrengthWorkoutClose(
  private val viewModel: StrengthWorkoutViewModel,
  private val onClose: () -> Unit,
  private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() = close(viewModel, onClose, confirmDiscard)
}
