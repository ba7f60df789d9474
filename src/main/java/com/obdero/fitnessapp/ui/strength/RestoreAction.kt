/*
 * Click handler that restores the captured exercise through the view model by its id.
 */
package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.Exercise

internal class RestoreAction(
    private val viewModel: MyExercisesViewModel,
    private val ex: Exercise,
) : () -> Unit {
    override fun invoke() {
        viewModel.restore(ex.id)
    }
}
