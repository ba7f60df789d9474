package com.obdero.fitnessapp.ui.strength

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.Exercise
import kotlinx.coroutines.launch

private val SET_COLUMN = 40.dp

private val DELETE_COLUMN = 40.dp

@Composable
fun StrengthWorkoutScreen(
    viewModel: StrengthWorkoutViewModel,
    onClose: () -> Unit,
    onSaved: (Long) -> Unit,
    onMyExercises: () -> Unit,
) {
    val units = LocalAppSettings.current.unitSystem
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val catalog by viewModel.catalog.collectAsState()
    val recent by viewModel.recent.collectAsState()
    val draft = viewModel.draft

    // Only this flag is saveable, so the add picker survives recreation. The other dialogs and
    // sheets come back closed.
    var addingExercise by rememberSaveable { mutableStateOf(false) }
    var swapping by remember { mutableStateOf<DraftExercise?>(null) }
    var confirmSwap by remember { mutableStateOf<Pair<DraftExercise, Exercise>?>(null) }
    var creating by remember { mutableStateOf<String?>(null) }
    var editingExercise by remember { mutableStateOf<Exercise?>(null) }
    var editingUses by remember { mutableStateOf(0) }
    var atLimit by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    var pickedBeforeCreate by remember { mutableStateOf<List<Exercise>>(emptyList()) }

    // Opens the editor for a new exercise, keeping what was already picked so it can be added afterwards.
    fun openCreate(name: String, picked: List<Exercise>) {
        scope.launch {
            // The limit check finishes before creating is set, so the editor opens with the
            // correct atLimit flag.
            atLimit = viewModel.isAtExerciseLimit()
            pickedBeforeCreate = picked
            creating = name
        }
    }

    // Runs again each time savedId changes. It stays idle while the id is null, so onSaved fires
    // only after a save has produced an id.
    LaunchedEffect(viewModel.savedId) { viewModel.savedId?.let(onSaved) }
    LaunchedEffect(viewModel.deleted) { if (viewModel.deleted) onClose() }
    // Back is only intercepted while the draft is dirty. Otherwise the system handles it normally.
    BackHandler(viewModel.dirty) { confirmDiscard = true }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        item("header") {
            WorkoutHeader(
                name = draft.name,
                onNameChange = viewModel::updateName,
                date = viewModel.dateMillis,
                onPickDate = { pickDate = true },
                isEditing = viewModel.isEditing,
                onClose = { if (viewModel.dirty) confirmDiscard = true else onClose() },
                onSave = { viewModel.save(units)?.let { scope.launch { snackbar.showSnackbar(it) } } },
            )
        }

        if (draft.exercises.isEmpty()) {
            item("empty") {
                Box(Modifier.fillMaxWidth().padding(vertical = FitSpacing.l), contentAlignment = Alignment.Center) {
                    Text("Add your first exercise", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        itemsIndexed(
            items = draft.exercises,
            key = { _, exercise -> exercise.key },
        ) { index, exercise ->
            ExerciseCard(
                exercise = exercise,
                canMoveUp = index > 0,
                canMoveDown = index < draft.exercises.lastIndex,
                units = units,
                onMoveUp = { viewModel.moveUp(exercise.key) },
                onMoveDown = { viewModel.moveDown(exercise.key) },
                onSwap = { swapping = exercise },
                onEdit = catalog?.exercises
                    ?.firstOrNull { it.id == exercise.exerciseId }
                    ?.takeIf { !it.isSeed }
                    ?.let { owned ->
                        {
                            scope.launch {
                                // The set count is fetched before editingExercise is set, so the
                                // sheet never opens with a stale orphanedSets value.
                                editingUses = viewModel.setCount(owned)
                                editingExercise = owned
                            }
                        }
                    },
                onSetCompletion = { set, completed -> viewModel.setCompletion(exercise.key, set, completed) },
                onSetValue = { set, fieldIndex, text -> viewModel.setValue(exercise.key, set, fieldIndex, text) },
                onAddSet = { viewModel.addSet(exercise.key) },
                onRemoveSet = { set -> viewModel.removeSet(exercise.key, set) },
                onRemoveExercise = { viewModel.removeExercise(exercise.key) },
                onCarry = {
                    if (viewModel.carryDown(exercise.key, units)) {
                        // The snackbar appears only when carryDown reports that something changed.
                        scope.launch { snackbar.showSnackbar("Carried down.") }
                    }
                },
                note = exercise.note,
                onNoteChange = { text -> viewModel.updateNote(exercise.key, text) },
                onAttachPhoto = { uri -> viewModel.attachPhoto(exercise.key, uri) },
                onRemovePhoto = { viewModel.removePhoto(exercise.key) },
                onFixDuplicates = { viewModel.mergeDuplicateSets(exercise.key, units) },
            )
        }

        item("add") {
            OutlinedButton(
                onClick = { addingExercise = true },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) {
                // The label beside the icon already says what it does, so the icon has no
                // description of its own.
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(FitSpacing.xs))
                Text("Add exercise")
            }
        }

        // Deleting is offered only when editing an existing workout.
        if (viewModel.isEditing) {
            item("delete") {
                TextButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Delete workout", color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(FitSpacing.m))
            }
        }
    }

    // Cards without an exercise id are left out.
    val inWorkout = draft.exercises.mapNotNull { it.exerciseId }.toSet()

    if (addingExercise) {
        ExercisePickerDialog(
            catalog = catalog,
            recent = recent,
            inWorkout = inWorkout,
            allowMultiple = true,
            onPicked = { exercises ->
                viewModel.addExercises(exercises)
                addingExercise = false
            },
            onCreate = ::openCreate,
            onManage = {
                addingExercise = false
                onMyExercises()
            },
            onDismiss = { addingExercise = false },
        )
    }

    // The card's current exercise is taken out of inWorkout so the swap picker doesn't count it as
    // already used.
    swapping?.let { current ->
        ExercisePickerDialog(
            catalog = catalog,
            recent = recent,
            inWorkout = (inWorkout - setOfNotNull(current.exerciseId)),
            allowMultiple = false,
            onPicked = { picked ->
                picked.firstOrNull()?.let { replacement ->
                    if (viewModel.swapNeedsClear(current, replacement)) {
                        // A swap that would clear filled sets waits for confirmation. Otherwise it
                        // happens at once.
                        confirmSwap = current to replacement
                    } else {
                        viewModel.swapExercise(current.key, replacement)
                    }
                }
                swapping = null
            },
            onCreate = ::openCreate,
            onManage = null,
            onDismiss = { swapping = null },
        )
    }

    creating?.let { name ->
        ExerciseEditorSheet(
            initial = null,
            initialName = name,
            validate = { viewModel.nameProblem(it, catalog, null) },
            orphanedSets = 0,
            atLimit = atLimit,
            onSave = { exerciseName, muscle, equipment, tracking ->
                scope.launch {
                    // A null result leaves the editor open with creating unchanged, so nothing is
                    // added or swapped.
                    val created = viewModel.createExercise(exerciseName, muscle, equipment, tracking) ?: return@launch
                    creating = null
                    // swapping is still set when the editor was opened from the swap picker,
                    // because openCreate never clears it. That is what sends a new exercise into
                    // the swap path instead of the add path.
                    val current = swapping
                    if (current != null) {
                        if (viewModel.swapNeedsClear(current, created)) {
                            confirmSwap = current to created
                        } else {
                            viewModel.swapExercise(current.key, created)
                        }
                        swapping = null
                    } else {
                        // Exercises ticked in the add picker before choosing to create are added
                        // together with the new one, in that order. The saved list is then emptied
                        // so a later creation doesn't add them twice.
                        viewModel.addExercises(pickedBeforeCreate + created)
                        pickedBeforeCreate = emptyList()
                        addingExercise = false
                    }
                }
            },
            onSavePicked = { exercise ->
                creating = null
                val current = swapping
                if (current != null) {
                    if (viewModel.swapNeedsClear(current, exercise)) {
                        confirmSwap = current to exercise
                    } else {
                        viewModel.swapExercise(current.key, exercise)
                    }
                    swapping = null
                } else {
                    viewModel.addExercises(pickedBeforeCreate + exercise)
                    pickedBeforeCreate = emptyList()
                    addingExercise = false
                }
            },
            onDismiss = { creating = null },
        )
    }

    editingExercise?.let { exercise ->
        ExerciseEditorSheet(
            initial = exercise,
            initialName = exercise.name,
            validate = { viewModel.nameProblem(it, catalog, exercise) },
            orphanedSets = editingUses,
            atLimit = false,
            onSave = { name, muscle, equipment, tracking ->
                scope.launch {
                    // The editor closes only after the update call returns.
                    viewModel.updateExercise(exercise, name, muscle, equipment, tracking)
                    editingExercise = null
                }
            },
            onSavePicked = null,
            onDismiss = { editingExercise = null },
        )
    }

    confirmSwap?.let { (current, replacement) ->
        val filled = current.sets.count { !current.isBlank(it) }
        ConfirmDialog(
            title = if (filled == 1) "Clear 1 set?" else "Clear $filled sets?",
            message = "${replacement.name} is tracked by ${replacement.tracking.label.lowercase()}, so this card starts again from an empty set.",
            confirmLabel = "Clear and swap",
            onConfirm = {
                viewModel.swapExercise(current.key, replacement)
                confirmSwap = null
            },
            onDismiss = { confirmSwap = null },
            destructive = true,
        )
    }

    if (confirmDiscard) {
        ConfirmDialog(
            title = if (viewModel.isEditing) "Discard changes?" else "Discard this workout?",
            message = if (viewModel.isEditing) "The workout stays as it was." else "What you've entered won't be saved.",
            confirmLabel = "Discard",
            onConfirm = onClose,
            onDismiss = { confirmDiscard = false },
            destructive = true,
        )
    }

    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete this workout?",
            message = "It's removed from your history, stats and today's goals.",
            confirmLabel = "Delete",
            onConfirm = {
                confirmDelete = false
                viewModel.delete()
            },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }

    if (pickDate) {
        WorkoutDatePicker(
            dateMillis = viewModel.dateMillis,
            onPicked = {
                viewModel.setDate(it)
                pickDate = false
                pickTime = true
            },
            onDismiss = { pickDate = false },
        )
    }
    if (pickTime) {
        WorkoutTimePicker(
            dateMillis = viewModel.dateMillis,
            onPicked = {
                viewModel.setDate(it)
                pickTime = false
            },
            onDismiss = { pickTime = false },
        )
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutDatePicker(
    dateMillis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val state = rememberDatePickerState(initialSelectedDateMillis = dateMillis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let(onPicked) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) {
        DatePicker(state = state)
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutTimePicker(
    dateMillis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Calendar uses the default time zone, so the picker starts at the local hour and minute of
    // the stored time.
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = dateMillis }
    val state = rememberTimePickerState(
        initialHour = cal.get(java.util.Calendar.HOUR_OF_DAY),
        initialMinute = cal.get(java.util.Calendar.MINUTE),
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onPicked(java.time.Instant.ofEpochMilli(dateMillis)
                    .atZone(java.time.ZoneId.systemDefault())
                    .withHour(state.hour).withMinute(state.minute)
                    .toInstant().toEpochMilli())
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Time") },
        text = { TimePicker(state = state) },
    )
}
