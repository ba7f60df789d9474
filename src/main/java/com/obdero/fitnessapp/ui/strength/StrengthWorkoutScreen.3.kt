package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.data.ExerciseCatalog
import com.obdero.fitnessapp.data.ExerciseNameProblem
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.DeleteWorkoutItem(confirmDeleteDelegate: MutableState<Boolean>) {
    Box(Modifier.fillMaxWidth().padding(top = FitSpacing.S),
        Alignment.Center
    ) {
        TextLink(
            text = "Delete workout",
            onClick = { requestDeleteWorkout(confirmDeleteDelegate) },
            color = fitError
        )
    }
}

/**
 * This only raises the confirmation flag. The workout is deleted in confirmDeleteWorkout.
 */
private fun requestDeleteWorkout(confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = true
}

private fun addPickedExercises(
    viewModel: StrengthWorkoutViewModel,
    addingExerciseDelegate: MutableState<Boolean>,
    picked: List<Exercise>
) {
    // The add sheet is closed before the exercises are added.
    addingExerciseDelegate.value = false
    viewModel.addExercises(picked)
}

private fun openMyExercises(onMyExercises: () -> Unit, addingExerciseDelegate: MutableState<Boolean>) {
    // The add sheet is closed before leaving for the exercises screen.
    addingExerciseDelegate.value = false
    onMyExercises()
}

private fun closeAddExercise(addingExerciseDelegate: MutableState<Boolean>) {
    addingExerciseDelegate.value = false
}

private fun swapPicked(
    card: DraftExercise,
    viewModel: StrengthWorkoutViewModel,
    swappingDelegate: MutableState<DraftExercise?>,
    confirmSwapDelegate: MutableState<Pair<DraftExercise, Exercise>?>,
    picked: List<Exercise>
) {
    // Only the first picked exercise is used for a swap. An empty pick does nothing and leaves the
    // swap state as it is.
    picked.firstOrNull()?.let  { swapTo(viewModel, swappingDelegate, confirmSwapDelegate, card, it) }
}

private fun clearSwap(swappingDelegate: MutableState<DraftExercise?>) {
    swappingDelegate.value = null
}

private fun validateNewName(
    viewModel: StrengthWorkoutViewModel,
    catalogDelegate: State<ExerciseCatalog>,
    name: String
): ExerciseNameProblem? =
    viewModel.exerciseRepository.validateName(catalogDelegate.value, name)

private fun createExercise(
    scope: CoroutineScope,
    viewModel: StrengthWorkoutViewModel,
    swappingDelegate: MutableState<DraftExercise?>,
    confirmSwapDelegate: MutableState<Pair<DraftExercise, Exercise>?>,
    pickedBeforeCreateDelegate: MutableState<List<Exercise>>,
    addingExerciseDelegate: MutableState<Boolean>,
    creatingDelegate: MutableState<String?>,
    name: String,
    muscle: Muscle,
    equipment: Equipment,
    tracking: Tracking
) {
    scope.launch {
        val created = viewModel.exerciseRepository
            .create(viewModel.catalog.value, name, muscle, equipment, tracking)
        // A null result means nothing was created, so the create sheet stays open and neither a
        // swap nor an add happens.
        created?.let  {
            onExerciseCreated(
                viewModel, creatingDelegate, swappingDelegate, confirmSwapDelegate,
                addingExerciseDelegate, pickedBeforeCreateDelegate, it
            )
        }
    }
}

// Closes the create sheet, then either swaps the card being replaced or adds the
// exercise together with the ones picked before creating it.
private fun onExerciseCreated(
    viewModel: StrengthWorkoutViewModel,
    creatingDelegate: MutableState<String?>,
    swappingDelegate: MutableState<DraftExercise?>,
    confirmSwapDelegate: MutableState<Pair<DraftExercise, Exercise>?>,
    addingExerciseDelegate: MutableState<Boolean>,
    pickedBeforeCreateDelegate: MutableState<List<Exercise>>,
    builtIn: Exercise
) {
    // The create sheet closes first. Which follow-up runs depends on whether a card was being
    // swapped when creation started.
    creatingDelegate.value = null
    val card = swappingDelegate.value
    if (card != null) {
        swapTo(viewModel, swappingDelegate, confirmSwapDelegate, card, builtIn)
    } else {
        addingExerciseDelegate.value = false
        // The new exercise goes after the ones picked before creating it. For example, picks [A,
        // B] plus new C add [A, B, C].
        viewModel.addExercises(pickedBeforeCreateDelegate.value + builtIn)
    }
}

private fun dismissCreate(creatingDelegate: MutableState<String?>) {
    creatingDelegate.value = null
}

private fun validateEditedName(
    viewModel: StrengthWorkoutViewModel,
    exercise: Exercise,
    catalogDelegate: State<ExerciseCatalog>,
    name: String
): ExerciseNameProblem? =
    viewModel.exerciseRepository.validateName(catalogDelegate.value, name, exercise.id)

private fun saveEditedExercise(
    scope: CoroutineScope,
    viewModel: StrengthWorkoutViewModel,
    exercise: Exercise,
    editingExerciseDelegate: MutableState<Exercise?>,
    name: String,
    muscle: Muscle,
    equipment: Equipment,
    tracking: Tracking
) {
    scope.launch {
        val saved = viewModel.exerciseRepository.save(
            viewModel.catalog.value,
            exercise.copy(
                name = name,
                muscle = muscle,
                equipment = equipment,
                tracking = tracking
            )
        )
        // The edit sheet closes only when the save reports success. Otherwise it stays open with
        // the user's entries.
        if (saved) {
            editingExerciseDelegate.value = null
        } }
}

private fun dismissEdit(editingExerciseDelegate: MutableState<Exercise?>) {
    editingExerciseDelegate.value = null
}

private fun confirmSwapExercise(
    viewModel: StrengthWorkoutViewModel,
    card: DraftExercise,
    exercise: Exercise,
    confirmSwapDelegate: MutableState<Pair<DraftExercise, Exercise>?>
) {
    // The confirmation is cleared before the swap is applied to the card.
    confirmSwapDelegate.value = null
    viewModel.swap(card.id, exercise, false)
}

private fun dismissSwap(confirmSwapDelegate: MutableState<Pair<DraftExercise, Exercise>?>) {
    confirmSwapDelegate.value = null
}

private fun dismissDiscard(confirmDiscardDelegate: MutableState<Boolean>) {
    confirmDiscardDelegate.value = false
}

private fun confirmDeleteWorkout(
    viewModel: StrengthWorkoutViewModel,
    confirmDeleteDelegate: MutableState<Boolean>
) {
    // The dialog flag is cleared before deleting, so the dialog is not shown again while deletion
    // proceeds.
    confirmDeleteDelegate.value = false
    viewModel.deleteWorkout()
}

private fun dismissDelete(confirmDeleteDelegate: MutableState<Boolean>) {
    confirmDeleteDelegate.value = false
}

// After the date is chosen, the time picker opens next.
private fun onDatePicked(
    viewModel: StrengthWorkoutViewModel,
    pickDateDelegate: MutableState<Boolean>,
    pickTimeDelegate: MutableState<Boolean>,
    millis: Long
) {
    viewModel.setDateMillis(millis)
    // touch runs after every date or time change.
    viewModel.touch()
    pickDateDelegate.value = false
    // The time picker's result is passed to setDateMillis again, so its millis replace the value
    // stored from the date step.
    pickTimeDelegate.value = true
}

private fun dismissDatePicker(pickDateDelegate: MutableState<Boolean>) {
    pickDateDelegate.value = false
}

private fun onTimePicked(
    viewModel: StrengthWorkoutViewModel,
    pickTimeDelegate: MutableState<Boolean>,
    millis: Long
) {
    viewModel.setDateMillis(millis)
    viewModel.touch()
    pickTimeDelegate.value = false
}

private fun dismissTimePicker(pickTimeDelegate: MutableState<Boolean>) {
    pickTimeDelegate.value = false
}
