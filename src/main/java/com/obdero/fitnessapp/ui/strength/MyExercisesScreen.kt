/*
 * Shows the user's own exercises as a scrolling list, with a collapsible archived section, an
 * editor sheet for creating or editing and a confirmation dialog for deleting. Rows and headers
 * come from the view model's state flow, while which overlay is open lives in remembered
 * `MutableState` holders local to the screen. Clicks either write those holders directly or launch
 * small action objects in the composition's coroutine scope. The create and edit actions close
 * their sheet only after the repository call returns, but the delete dialog closes before its
 * removal coroutine starts.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obdero.fitnessapp.data.ExerciseRemoval
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking
import kotlinx.coroutines.launch

/**
 * Builds a row subtitle from a usage count. 0 gives "Not used yet", 1 gives the singular form, and
 * any other value is inserted as is, so 4 gives "Used in 4 workouts".
 */
private fun workoutsText(n: Int): String = when (n) {
    0 -> "Not used yet"
    1 -> "Used in 1 workout"
    else -> "Used in $n workouts"
}

/**
 * Draws the list first and then any open overlays after it, so a sheet or dialog appears whenever
 * its holder is true or non-null.
 */
@Composable
fun MyExercisesScreen(viewModel: MyExercisesViewModel, onBack: () -> Unit) {
    // Recomposes on each emission. `loaded`, `active`, `archived`, `usage` and `catalog` are read
    // from this snapshot.
    val state by viewModel.state.collectAsState()
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val repository = viewModel.repository

    // The holders are kept apart from their delegated variables so the action classes below can
    // receive them and write them from a coroutine after a repository call finishes.
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val atLimitState = remember { mutableStateOf(false) }
    // Read-only here; only `RefreshAtLimit` writes it.
    val atLimit by atLimitState
    val editingState = remember { mutableStateOf<Exercise?>(null) }
    val editing by editingState
    val deletingState = remember { mutableStateOf<Exercise?>(null) }
    var deleting by deletingState
    // Plain `remember`, so the archived section starts hidden again whenever the screen re-enters
    // composition.
    var showArchived by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.S),
    ) {
        item(key = "top") {
            TopBar(title = "My exercises", onBack = onBack, actions = {
                HeaderIconButton(Icons.Filled.Add, "New exercise", {
                    // The limit check runs in a coroutine while `creating` is set at once, so the
                    // sheet can open with the previous `atLimit` value and update when `isAtLimit`
                    // returns.
                    scope.launch { RefreshAtLimit(repository, atLimitState)() }
                    creating = true
                })
            })
        }

        // Waiting for `loaded` avoids showing the empty state before the first load. Both lists
        // must be empty; if only archived exercises exist, the archived header shows instead.
        if (state.loaded && state.active.isEmpty() && state.archived.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    icon = Icons.Outlined.FitnessCenter,
                    title = "No exercises of your own yet",
                    body = "Make one for anything the built-in list doesn't have.",
                    actionLabel = "Create exercise",
                    action = {
                        scope.launch { RefreshAtLimit(repository, atLimitState)() }
                        creating = true
                    },
                )
            }
        }

        // Rows are keyed by exercise id. An id missing from `usage` counts as 0 uses.
        items(state.active, key = { it.id }) { ex ->
            CustomExerciseRow(
                exercise = ex,
                subtitle = workoutsText(state.usage[ex.id] ?: 0),
                onClick = SelectForEditAltAction(ex, editingState),
                menu = listOf("Edit" to SelectForEditAction(ex, editingState), "Delete" to SelectForDeleteAction(ex, deletingState)),
            )
        }

        // The header appears only when something is archived. Its trailing text is the archived
        // count, and its action flips `showArchived`.
        if (state.archived.isNotEmpty()) {
            item(key = "archived_header") {
                SectionHeader(
                    title = "Archived",
                    trailing = state.archived.size.toString(),
                    actionLabel = if (showArchived) "Hide" else "Show",
                    onAction = { showArchived = !showArchived },
                )
            }
            // Tapping an archived row and choosing its only menu entry run the same
            // `RestoreAction`.
            if (showArchived) {
                // Prefixed keys keep archived rows distinct from active ones.
                items(state.archived, key = { "a_${it.id}" }) { ex ->
                    CustomExerciseRow(
                        exercise = ex,
                        subtitle = workoutsText(state.usage[ex.id] ?: 0) + " · archived",
                        onClick = RestoreAction(viewModel, ex),
                        menu = listOf("Restore" to RestoreAction(viewModel, ex)),
                    )
                }
            }
        }
    }

    // A new exercise starts with no source exercise, a blank name and zero uses. Names are checked
    // against the current `catalog` snapshot.
    if (creating) {
        ExerciseEditorSheet(
            editing = null, initialName = "",
            validate = { repository.validateName(state.catalog, it) },
            usedInWorkouts = 0, atLimit = atLimit,
            onSave = { name, m, e, logging ->
                scope.launch {
                    // The sheet stays open until the exercise is created.
                    CreateExerciseAction(repository, name, m, e, logging, creatingState)()
                }
            },
            onUseBuiltIn = null,
            onDismiss = { creating = false },
        )
    }

    // Open while `editingState` holds an exercise. Validation passes that exercise's id as
    // `editingId`, and the limit flag is fixed to false for edits.
    editing?.let { ex ->
        val used = state.usage[ex.id] ?: 0
        ExerciseEditorSheet(
            editing = ex, initialName = ex.name,
            validate = { repository.validateName(state.catalog, it, editingId = ex.id) },
            usedInWorkouts = used, atLimit = false,
            onSave = { name, m, e, logging ->
                scope.launch {
                    // As with creating, the sheet closes only once the update is done.
                    UpdateExerciseAction(repository, ex, name, m, e, logging, editingState)()
                }
            },
            onUseBuiltIn = null,
            onDismiss = { editingState.value = null },
        )
    }

    // The message depends on usage: 1 gives "Your past workout keeps it.", 3 gives "Your 3 past
    // workouts keep it.", and 0 gives the plain removal text.
    deleting?.let { ex ->
        val used = state.usage[ex.id] ?: 0
        ConfirmDialog(
            title = "Delete ${ex.name}?",
            message = if (used > 0) {
                val word = if (used == 1) "past workout keeps" else "$used past workouts keep"
                "It leaves your list. Your $word it."
            } else {
                "It's removed from your exercises."
            },
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                deleting = null
                scope.launch { RemoveExerciseAction(repository, ex, snackbar)() }
            },
            onDismiss = { deleting = null },
        )
    }
}

/**
 * Each row owns its menu's open flag. The list keys keep that flag attached to the right exercise
 * as rows move.
 */
@Composable
private fun CustomExerciseRow(
    exercise: Exercise,
    subtitle: String,
    onClick: () -> Unit,
    menu: List<Pair<String, () -> Unit>>,
) {
    var open by remember { mutableStateOf(false) }
    ListRow(
        icon = muscleIcon(exercise.muscle.filter),
        iconTint = muscleTint(exercise.muscle.filter),
        title = exercise.name,
        subtitle = subtitle,
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        trailing = {
            Box {
                IconButton(onClick = { open = true }) {
                    Icon(Icons.Filled.MoreVert, "${exercise.name} options", tint = FitTextSecondary)
                }
                DropdownMenu(
                    expanded = open,
                    onDismissRequest = { open = false },
                    containerColor = FitSurface,
                ) {
                    // Labels are matched by text, so only an entry spelled "Delete" gets the error
                    // colour. Each click closes the menu before running its action.
                    menu.forEach { (label, action) ->
                        DropdownMenuItem(
                            text = { Text(label, color = if (label == "Delete") FitError else Color.Unspecified) },
                            onClick = { open = false; action() },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Stores the repository's limit answer in the shared holder that the create sheet reads.
 */
private class RefreshAtLimit(
    private val repository: ExerciseRepository,
    private val atLimitState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        atLimitState.value = repository.isAtLimit()
    }
}

/**
 * `creatingState` is set to false only after `create` returns; if `create` throws, that line is
 * never reached.
 */
private class CreateExerciseAction(
    private val repository: ExerciseRepository,
    private val name: String,
    private val muscle: Muscle,
    private val equipment: Equipment,
    private val tracking: Tracking,
    private val creatingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        repository.create(name, muscle, equipment, tracking)
        creatingState.value = false
    }
}

/**
 * Clears `editingState`, closing the edit sheet, only after `update` returns.
 */
private class UpdateExerciseAction(
    private val repository: ExerciseRepository,
    private val ex: Exercise,
    private val name: String,
    private val muscle: Muscle,
    private val equipment: Equipment,
    private val tracking: Tracking,
    private val editingState: MutableState<Exercise?>,
) {
    suspend operator fun invoke() {
        repository.update(ex.id, name, muscle, equipment, tracking)
        editingState.value = null
    }
}

/**
 * Turns the repository's removal result into a snackbar. `Archived` with 0 workouts gives the
 * templates message, and with 2 gives "Your 2 past workouts keep it."
 */
private class RemoveExerciseAction(
    private val repository: ExerciseRepository,
    private val ex: Exercise,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        // The `when` covers a null result as well as the two removal kinds.
        when (val result = repository.remove(ex.id)) {
            is ExerciseRemoval.Deleted -> snackbar.showSnackbar("${ex.name} deleted")
            is ExerciseRemoval.Archived -> snackbar.showSnackbar(
                when (result.workouts) {
                    0 -> "Removed from your list. Your templates keep it."
                    1 -> "Removed from your list. Your past workout keeps it."
                    else -> "Removed from your list. Your ${result.workouts} past workouts keep it."
                },
            )
            // An exercise already gone leaves nothing to report.
            null -> Unit
        }
    }
}

/**
 * A function object rather than a lambda, so it fits the `() -> Unit` menu slot. Setting
 * `deletingState` opens the confirmation dialog.
 */
private class SelectForDeleteAction(
    private val ex: Exercise,
    private val deletingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        deletingState.value = ex
    }
}

/**
 * Backs the "Edit" menu entry, and setting `editingState` opens the edit sheet.
 */
private class SelectForEditAction(
    private val ex: Exercise,
    private val editingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = ex
    }
}

/**
 * Backs a tap on an active row and writes the same holder as the "Edit" entry.
 */
private class SelectForEditAltAction(
    private val ex: Exercise,
    private val editingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = ex
    }
}
