/*
 * Renders one exercise card in a lazy list: invoke looks up the DraftExercise at a list index and
 * finds its position in the workout draft. It builds callbacks that forward each card action to
 * StrengthWorkoutViewModel using exercise and set ids, then passes them to ExerciseCard. The
 * swapping, editingUses and editingExercise state holders go only into the action builders. Calls
 * come per item from a LazyItemScope, which the card uses for placement animation.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow
import com.obdero.fitnessapp.workout.WorkoutDraft
import kotlinx.coroutines.CoroutineScope

/**
 * The items list may hold rows of other kinds, so invoke must only get indexes holding a
 * DraftExercise, since the cast below throws otherwise.
 */
internal class ExerciseItemContent(
    private val items: List<Any?>,
    private val draft: WorkoutDraft,
    private val units: UnitSystem,
    private val viewModel: StrengthWorkoutViewModel,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val swapping: MutableState<Any?>,
    private val catalog: State<Any?>,
    private val editingUses: MutableState<Any?>,
    private val editingExercise: MutableState<Any?>,
)
{
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int)
    {
        val exercise = items[index] as DraftExercise
        // This shadows the parameter, because the draft position, not the list index, decides the
        // move buttons. At draft position 0 of 3, canMoveUp is false and canMoveDown is true (0 <
        // 2), and indexOf gives -1 for a missing exercise.
        val index = draft.exercises.indexOf(exercise)
        val unit = Units.weightUnit(units)
        val canMoveUp = index > 0
        val canMoveDown = index < draft.exercises.lastIndex
        // Each remember is keyed on its inputs, so recomposition hands ExerciseCard the same
        // lambda until a key changes.
        val onSwap = remember(exercise) { createSwapAction(exercise, swapping) }
        // Moves pass the exercise id and a step of -1 for up or 1 for down.
        val onMoveUp = remember(viewModel, exercise) { { viewModel.move(exercise.id, -1) } }
        val onMoveDown = remember(viewModel, exercise) { { viewModel.move(exercise.id, 1) } }
        // Only custom catalog exercises get an edit action.
        val customExercise = catalogValue(catalog).byId(exercise.exerciseId)?.takeIf { it.isCustom }
        // This stays null when the catalog has no entry for exerciseId; otherwise the builder is
        // remembered per custom entry.
        val onEditUses = customExercise?.let { custom ->
            remember(coroutineScope, viewModel, custom) {
                createCustomExerciseAction(coroutineScope, custom, viewModel, editingUses, editingExercise)
            }
        }
        val onDeleteSet = remember(viewModel, exercise) {
            createRowDeleteAction(viewModel, exercise)
        }
        val onMoveSet = remember(viewModel, exercise) { createRowMoveAction(viewModel, exercise) }
        val onAddSet = remember(viewModel, exercise) { createAddSetAction(viewModel, exercise) }
        // Field edits send the raw text along with both the exercise id and the set id.
        val onWeightChange = remember(viewModel, exercise) {
            { set: DraftSetRow, value: String -> viewModel.setWeight(exercise.id, set.id, value) }
        }
        val onRepsChange = remember(viewModel, exercise) {
            { set: DraftSetRow, value: String -> viewModel.setReps(exercise.id, set.id, value) }
        }
        val onTimeChange = remember(viewModel, exercise) {
            { set: DraftSetRow, value: String -> viewModel.setTime(exercise.id, set.id, value) }
        }
        val onToggleComplete = remember(viewModel, coroutineScope, snackbarHostState, exercise) {
            createExerciseAction(exercise, viewModel, coroutineScope, snackbarHostState)
        }
        val onRemove = remember(viewModel, exercise) {
            createRemoveExerciseAction(viewModel, exercise)
        }

        // animateItem needs the item scope passed to invoke.
        ExerciseCard(
            exercise = exercise,
            unit = unit,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onSwap = onSwap,
            onEditUses = onEditUses,
            onDeleteSet = onDeleteSet,
            onMoveSet = onMoveSet,
            onAddSet = onAddSet,
            onWeightChange = onWeightChange,
            onRepsChange = onRepsChange,
            onTimeChange = onTimeChange,
            onToggleComplete = onToggleComplete,
            onRemove = onRemove,
            modifier = with(itemScope) { Modifier.animateItem() },
        )
    }
}
