package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.workout.DraftExercise

private class SwapExerciseAction(
  private val ex: DraftExercise,
  private val swapping: MutableState<DraftExercise?>,
) : () -> Unit {
  /**
   * Only marks this card as the one being replaced.
   */
  override fun invoke() {
    swapping.value = ex
  }
}
