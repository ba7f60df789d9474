/*
 * Renders the screen for logging a strength workout, or editing one already saved, from the draft
 * held by StrengthWorkoutViewModel. The screen keeps local flags and holders, such as the card
 * being swapped, a pending confirmation and an open picker, and each one decides which dialog,
 * sheet or picker is drawn after the list. User actions go through small callback classes and
 * top-level helpers. Each one binds the view model, and often one draft exercise, then forwards
 * ids to view model methods or flips the screen's own state. Several flows depend on call order:
 * the date picker hands off to the time picker, and a swap either applies at once or waits for a
 * confirmation dialog. Creating an exercise returns to whichever picker started it, and a deleted
 * set is offered back through a snackbar undo.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.obdero.fitnessapp.units.Units
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.ExerciseNameProblem
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.profile.localMidnightToUtc
import com.obdero.fitnessapp.ui.profile.utcToLocalMidnight
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitOnAccent
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.TimeEntry
import com.obdero.fitnessapp.workout.Tracking
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText

/**
 * Entry composable for the screen. The caller learns the outcome only through the two
 * LaunchedEffects: a non-null savedId is passed to onSaved, and deleted becoming true calls
 * onClose. Every dialog is drawn after the LazyColumn, so it layers over the list whenever its
 * state is set.
 */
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
    // Kept as a State rather than delegated, so the validate lambdas handed to the editor sheets
    // read catalog.value when they run, not the value captured during composition.
    val catalog = viewModel.catalog.collectAsState()
    val recent by viewModel.recent.collectAsState()
    val draft = viewModel.draft

    // This is the only flag kept with rememberSaveable, so the add-exercise picker survives
    // activity recreation while every other flag here is plain remember and resets.
    val addingExercise = rememberSaveable { mutableStateOf(false) }
    // The card being replaced. While it is non-null the single-select picker is shown, and
    // onExerciseCreated reads it to choose between swapping and adding.
    val swapping = remember { mutableStateOf<DraftExercise?>(null) }
    // A card and its replacement waiting for the "Clear and swap" confirmation; set only by swapTo
    // when filled sets would be lost.
    val confirmSwap = remember { mutableStateOf<Pair<DraftExercise, Exercise>?>(null) }
    // The typed name that starts the create sheet; null means the sheet is closed.
    val creating = remember { mutableStateOf<String?>(null) }
    val editingExercise = remember { mutableStateOf<Exercise?>(null) }
    // Starts at 0 and is handed to the edit sheet as usedInWorkouts; EditCustomExerciseAction
    // launches loadEditingUses with this holder.
    val editingUses = remember { mutableStateOf(0) }
    // Captured by openCreate and read by the create sheet; it is computed before that sheet opens.
    var atLimit by remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val pickDate = remember { mutableStateOf(false) }
    val pickTime = remember { mutableStateOf(false) }
    // Exercises ticked in the multi-select picker before the user chose to create a new one, kept
    // so they are added together with it.
    val pickedBeforeCreate = remember { mutableStateOf<List<Exercise>>(emptyList()) }

    // Opens the editor for a new exercise, keeping what was already picked so it can be added afterwards.
    fun openCreate(name: String, picked: List<Exercise>) {
        // Order matters here: atLimit and pickedBeforeCreate are written before creating, so when
        // the sheet composes it already sees the limit result for this attempt.
        scope.launch {
            atLimit = viewModel.exerciseRepository.isAtLimit()
            pickedBeforeCreate.value = picked
            creating.value = name
        }
    }

    // Keyed on savedId, so this runs again only when that value changes; a null value calls
    // nothing.
    LaunchedEffect(viewModel.savedId) { viewModel.savedId?.let(onSaved) }
    LaunchedEffect(viewModel.deleted) { if (viewModel.deleted) onClose() }
    // Enabled only while the draft is dirty, so a clean draft lets system back behave as usual,
    // matching what close() does for the top bar's back button.
    BackHandler(viewModel.dirty) { confirmDiscard.value = true }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        item("header") { topBarItem(viewModel, onClose, confirmDiscard) }
        item("date") { dateItem(pickDate, viewModel) }

        // Waiting for loaded keeps the empty hint from showing briefly before an existing
        // workout's exercises arrive.
        if (viewModel.loaded && draft.exercises.isEmpty()) {
            item("empty") {
                Box(Modifier.fillMaxWidth().padding(vertical = FitSpacing.l), contentAlignment = Alignment.Center) {
                    Text("Add your first exercise", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Keyed by draft exercise id, so a card's remembered menu state moves with it when the
        // exercise is reordered.
        itemsIndexed(
            items = draft.exercises,
            key = { _, exercise -> exerciseKey(exercise) },
        ) { index, exercise ->
            ExerciseCard(
                exercise = exercise,
                weightUnit = Units.weightUnit(units),
                canMoveUp = index > 0,
                canMoveDown = index < draft.exercises.lastIndex,
                onSwap = SwapExerciseAction(exercise, swapping),
                // Only custom catalog exercises get an edit action.
                onEdit = catalog.value.byId(exercise.exerciseId)?.takeIf { it.isCustom }?.let { custom ->
                    EditCustomExerciseAction(scope, custom, viewModel, editingUses, editingExercise)
                },
                onAddedWeight = SetAddedWeightAction(viewModel, exercise),
                onMove = MoveExerciseAction(viewModel, exercise),
                onDelete = DeleteExerciseAction(viewModel, exercise),
                onWeight = { set, text -> viewModel.setWeight(exercise.id, set.id, text) },
                onReps = { set, text -> viewModel.setReps(exercise.id, set.id, text) },
                onTime = { set, text -> viewModel.setTime(exercise.id, set.id, text) },
                onDeleteSet = DeleteSetRowAction(exercise, viewModel, scope, snackbar),
                onAddSet = AddSetAction(viewModel, exercise),
            )
        }

        // The fixed items come after the cards, so "Add exercise", duration, notes and template
        // always sit below the last exercise.
        item("add") { addExerciseItem(addingExercise) }
        item("duration") { DurationItem(viewModel) }
        item("notes") { NotesItem(viewModel) }
        item("template") { SaveAsTemplateItem(viewModel) }
        // Why saving is off, once there is something on the draft.
        viewModel.blocker?.takeIf { draft.exercises.isNotEmpty() }?.let { reason ->
            item("reason") { ReasonItem(reason) }
        }

        // The delete link exists only when editing an existing workout, since a new draft has
        // nothing stored to remove.
        if (viewModel.isEditing) {
            item("delete") {
                DeleteWorkoutItem(confirmDelete)
                Spacer(Modifier.height(FitSpacing.m))
            }
        }
    }

    // Catalog ids of the exercises already on the draft; cards whose exerciseId is null are left
    // out.
    val inWorkout = draft.exercises.mapNotNull { it.exerciseId }.toSet()

    if (addingExercise.value) {
        // Multi-select picker for adding. Its onCreate reuses openCreate while swapping stays
        // null, so a newly created exercise is added rather than swapped.
        ExercisePickerDialog(
            catalog = catalog.value,
            recent = recent,
            alreadyAdded = inWorkout,
            multiSelect = true,
            onDone = { picked -> addPickedExercises(viewModel, addingExercise, picked) },
            onCreate = ::openCreate,
            onMyExercises = { openMyExercises(onMyExercises, addingExercise) },
            onDismiss = { closeAddExercise(addingExercise) },
        )
    }

    swapping.value?.let { current ->
        ExercisePickerDialog(
            catalog = catalog.value,
            recent = recent,
            alreadyAdded = (inWorkout - setOfNotNull(current.exerciseId)),
            multiSelect = false,
            onDone = { picked -> swapPicked(current, viewModel, swapping, confirmSwap, picked) },
            onCreate = ::openCreate,
            onMyExercises = null,
            onDismiss = { clearSwap(swapping) },
        )
    }

    creating.value?.let { name ->
        ExerciseEditorSheet(
            editing = null,
            initialName = name,
            validate = { validateNewName(viewModel, catalog, it) },
            usedInWorkouts = 0,
            atLimit = atLimit,
            onSave = { exerciseName, muscle, equipment, tracking ->
                createExercise(
                    scope, viewModel, swapping, confirmSwap, pickedBeforeCreate, addingExercise, creating,
                    exerciseName, muscle, equipment, tracking,
                )
            },
            onUseBuiltIn = { exercise ->
                onExerciseCreated(viewModel, creating, swapping, confirmSwap, addingExercise, pickedBeforeCreate, exercise)
            },
            onDismiss = { dismissCreate(creating) },
        )
    }

    editingExercise.value?.let { exercise ->
        ExerciseEditorSheet(
            editing = exercise,
            initialName = exercise.name,
            validate = { validateEditedName(viewModel, exercise, catalog, it) },
            usedInWorkouts = editingUses.value,
            atLimit = false,
            onSave = { name, muscle, equipment, tracking ->
                saveEditedExercise(scope, viewModel, exercise, editingExercise, name, muscle, equipment, tracking)
            },
            onUseBuiltIn = null,
            onDismiss = { dismissEdit(editingExercise) },
        )
    }

    confirmSwap.value?.let { (current, replacement) ->
        val filled = current.sets.count { !current.isBlank(it) }
        ConfirmDialog(
            title = if (filled == 1) "Clear 1 set?" else "Clear $filled sets?",
            message = "${replacement.name} is tracked by ${replacement.tracking.label.lowercase()}, so this card starts again from an empty set.",
            confirmLabel = "Clear and swap",
            onConfirm = { confirmSwapExercise(viewModel, current, replacement, confirmSwap) },
            onDismiss = { dismissSwap(confirmSwap) },
            destructive = true,
        )
    }

    if (confirmDiscard.value) {
        // Confirming calls onClose directly; the wording depends on whether an existing workout or
        // a new draft is being left.
        ConfirmDialog(
            title = if (viewModel.isEditing) "Discard changes?" else "Discard this workout?",
            message = if (viewModel.isEditing) "The workout stays as it was." else "What you've entered won't be saved.",
            confirmLabel = "Discard",
            onConfirm = onClose,
            onDismiss = { dismissDiscard(confirmDiscard) },
            destructive = true,
        )
    }

    if (confirmDelete.value) {
        ConfirmDialog(
            title = "Delete this workout?",
            message = "It's removed from your history, stats and today's goals.",
            confirmLabel = "Delete",
            onConfirm = { confirmDeleteWorkout(viewModel, confirmDelete) },
            onDismiss = { dismissDelete(confirmDelete) },
            destructive = true,
        )
    }

    // The date picker opens from dateItem, and picking a day sets pickTime, so the two dialogs run
    // in sequence.
    if (pickDate.value) {
        WorkoutDatePicker(
            millis = viewModel.dateMillis,
            onPicked = { onDatePicked(viewModel, pickDate, pickTime, it) },
            onDismiss = { dismissDatePicker(pickDate) },
        )
    }
    if (pickTime.value) {
        WorkoutTimePicker(
            millis = viewModel.dateMillis,
            onPicked = { onTimePicked(viewModel, pickTime, it) },
            onDismiss = { dismissTimePicker(pickTime) },
        )
    }
}

/**
 * Top bar: back runs the dirty check in close(), and the check button saves only while canSave is
 * true.
 */
@Composable
private fun LazyItemScope.topBarItem(
    viewModel: StrengthWorkoutViewModel,
    onClose: () -> Unit,
    confirmDiscard: MutableState<Boolean>,
) {
    TopBar(
        title = ActivityNames.title("workout"),
        navigationIcon = {
            HeaderIconButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back",
                closeScreenAction(viewModel, onClose, confirmDiscard),
            )
        },
        actions = {
            SaveCheck(
                enabled = viewModel.canSave,
                onClick = saveScreenAction(viewModel),
            )
        },
    )
}

/**
 * The row shows the relative day and the time of dateMillis, joined by a middle dot.
 */
@Composable
private fun LazyItemScope.dateItem(pickDate: MutableState<Boolean>, viewModel: StrengthWorkoutViewModel) {
    // Workout date + time; tapping the row opens the date picker.
    Row(
        modifier = Modifier
            .clip(FitShapes.pill)
            .background(FitSurface)
            .clickable(onClickLabel = "Change date", role = Role.Button) { pickDate.value = true }
            .padding(horizontal = FitSpacing.M, vertical = FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Event, null, Modifier.size(18.dp), tint = FitTextSecondary,
        )
        Spacer(Modifier.width(FitSpacing.S))
        Text(
            "${FitDates.relativeDay(viewModel.dateMillis)} · ${FitDates.time(viewModel.dateMillis)}",
            style = FitType.label, color = FitTextPrimary,
        )
    }
}

/**
 * The "ex_" prefix keeps card keys apart from the fixed item keys such as "header" or "date" in
 * the same LazyColumn.
 */
private fun exerciseKey(e: DraftExercise) = "ex_${e.id}"

/**
 * Only opens the multi-select picker; the exercises are added in addPickedExercises when the
 * picker reports its choice.
 */
@Composable
private fun LazyItemScope.addExerciseItem(addingExercise: MutableState<Boolean>) {
    SecondaryButton(
        text = "Add exercise",
        onClick = { addingExercise.value = true },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Filled.Add,
    )
}

/** Optional duration in minutes. */
@Composable
private fun LazyItemScope.DurationItem(viewModel: StrengthWorkoutViewModel) {
  // The value is kept as text on the view model, and touch() follows each edit just as it does for
  // notes.
  Column {
    // Input is stripped to digits and cut to three, so "1h30" becomes "130" and the largest value
    // is 999.
    FitTextField(
        label = "Duration (optional)",
        value = viewModel.durationMinutes,
        onValueChange = { text ->
          // Digits only, at most three of them.
          viewModel.durationMinutes = text.filter { it.isDigit() }.take(3)
          viewModel.touch()
        },
        placeholder = "45",
        suffix = "min",
        keyboardType = KeyboardType.Number,
    )
    Spacer(Modifier.height(FitSpacing.xs))
    // The caption sits under the field and is static text that does not depend on the entered
    // value.
    Text(
        "Adds this workout's calories to your day",
        color = fitTextSecondary,
        style = FitType.caption,
    )
  }
}

@Composable
private fun LazyItemScope.NotesItem(viewModel: StrengthWorkoutViewModel) {
  // Notes take free text with no filtering and span multiple lines; every change also calls
  // touch().
  FitTextField(
      label = "Notes",
      value = viewModel.notes,
      onValueChange = {
        viewModel.notes = it
        viewModel.touch()
      },
      placeholder = "How did it go?",
      singleLine = false,
  )
}

@Composable
private fun LazyItemScope.SaveAsTemplateItem(viewModel: StrengthWorkoutViewModel) {
  // The name field exists only while the switch is on.
  FitCard(
      modifier = Modifier.fillMaxWidth(),
      contentPadding = PaddingValues(vertical = FitSpacing.xs),
  ) {
    SwitchRow(
        "Save as template",
        "Reuse these exercises from Log Activity",
        viewModel.saveAsTemplate,
        { viewModel.saveAsTemplate = it },
    )
    if (viewModel.saveAsTemplate) {
      FitTextField(
          label = "Template name",
          value = viewModel.templateName,
          onValueChange = { viewModel.templateName = it },
          modifier = Modifier.padding(horizontal = FitSpacing.m, vertical = FitSpacing.s),
          placeholder = "Push day",
      )
    }
  }
}

@Composable
private fun LazyItemScope.ReasonItem(reason: String) {
  // Shown only when the view model reports a blocker and the draft has at least one exercise.
  Text(reason, color = fitTextSecondary, style = FitType.caption)
}

@Composable
private fun LazyItemScope.DeleteWorkoutItem(confirmDelete: MutableState<Boolean>) {
    Box(Modifier.fillMaxWidth().padding(top = FitSpacing.S),
        Alignment.Center
    ) {
        TextLink(
            text = "Delete workout",
            onClick = { requestDeleteWorkout(confirmDelete) },
            color = fitError
        )
    }
}

/**
 * Only raises the flag; the deletion happens in confirmDeleteWorkout once the dialog is confirmed.
 */
private fun requestDeleteWorkout(confirmDelete: MutableState<Boolean>) {
    confirmDelete.value = true
}

private fun addPickedExercises(
    viewModel: StrengthWorkoutViewModel,
    addingExercise: MutableState<Boolean>,
    picked: List<Exercise>
) {
    // The picker is closed before the exercises are passed to the view model.
    addingExercise.value = false
    viewModel.addExercises(picked)
}

/**
 * Closes the picker before navigating away, so it is not still showing if this screen is composed
 * again.
 */
private fun openMyExercises(onMyExercises: () -> Unit, addingExercise: MutableState<Boolean>) {
    addingExercise.value = false
    onMyExercises()
}

private fun closeAddExercise(addingExercise: MutableState<Boolean>) {
    addingExercise.value = false
}

private fun swapPicked(
    card: DraftExercise,
    viewModel: StrengthWorkoutViewModel,
    swapping: MutableState<DraftExercise?>,
    confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>,
    picked: List<Exercise>
) {
    // The swap picker is single-select, so only the first pick is used. An empty list changes
    // nothing and leaves swapping set, so the picker stays open.
    picked.firstOrNull()?.let  { swapTo(viewModel, swapping, confirmSwap, card, it) }
}

private fun clearSwap(swapping: MutableState<DraftExercise?>) {
    swapping.value = null
}

/**
 * Reads the catalog at the moment of validation, so a name is checked against the latest catalog.
 */
private fun validateNewName(
    viewModel: StrengthWorkoutViewModel,
    catalog: State<ExerciseCatalog>,
    name: String
): ExerciseNameProblem? =
    viewModel.exerciseRepository.validateName(catalog.value, name)

/**
 * Runs createOrSwapExercise in the screen's coroutine scope and passes it every holder that the
 * create flow can change.
 */
private fun createExercise(
    scope: CoroutineScope,
    viewModel: StrengthWorkoutViewModel,
    swapping: MutableState<DraftExercise?>,
    confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>,
    pickedBeforeCreate: MutableState<List<Exercise>>,
    addingExercise: MutableState<Boolean>,
    creating: MutableState<String?>,
    name: String,
    muscle: Muscle,
    equipment: Equipment,
    tracking: Tracking
) {
    scope.launch {
        createOrSwapExercise(
            viewModel, name, muscle, equipment, tracking, swapping, confirmSwap,
            pickedBeforeCreate, addingExercise, creating,
        )
    }
}

// Closes the create sheet, then either swaps the card being replaced or adds the
// exercise together with the ones picked before creating it.
private fun onExerciseCreated(
    viewModel: StrengthWorkoutViewModel,
    creating: MutableState<String?>,
    swapping: MutableState<DraftExercise?>,
    confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>,
    addingExercise: MutableState<Boolean>,
    pickedBeforeCreate: MutableState<List<Exercise>>,
    builtIn: Exercise
) {
    // The sheet is closed before either branch runs. The swap branch then clears swapping inside
    // swapTo, and the add branch closes the add picker.
    creating.value = null
    val card = swapping.value
    if (card != null) {
        swapTo(viewModel, swapping, confirmSwap, card, builtIn)
    } else {
        addingExercise.value = false
        // The exercises picked earlier come first and the new one last, so the new card ends up
        // after them.
        viewModel.addExercises(pickedBeforeCreate.value + builtIn)
    }
}

private fun dismissCreate(creating: MutableState<String?>) {
    creating.value = null
}

/**
 * Differs from validateNewName only in also passing the edited exercise's id to validateName.
 */
private fun validateEditedName(
    viewModel: StrengthWorkoutViewModel,
    exercise: Exercise,
    catalog: State<ExerciseCatalog>,
    name: String
): ExerciseNameProblem? =
    viewModel.exerciseRepository.validateName(catalog.value, name, exercise.id)

private fun saveEditedExercise(
    scope: CoroutineScope,
    viewModel: StrengthWorkoutViewModel,
    exercise: Exercise,
    editingExercise: MutableState<Exercise?>,
    name: String,
    muscle: Muscle,
    equipment: Equipment,
    tracking: Tracking
) {
    scope.launch {
        // This call resolves to a different saveEditedExercise overload, because its arguments
        // start with the view model rather than a CoroutineScope, so it is not recursion.
        saveEditedExercise(viewModel, exercise, name, muscle, equipment, tracking, editingExercise)
    }
}

private fun dismissEdit(editingExercise: MutableState<Exercise?>) {
    editingExercise.value = null
}

/**
 * Reached only after the user accepts clearing the sets; the dialog state is cleared and the swap
 * is made with false, the value swapTo also uses when tracking differs.
 */
private fun confirmSwapExercise(
    viewModel: StrengthWorkoutViewModel,
    card: DraftExercise,
    exercise: Exercise,
    confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>
) {
    confirmSwap.value = null
    viewModel.swap(card.id, exercise, false)
}

private fun dismissSwap(confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>) {
    confirmSwap.value = null
}

private fun dismissDiscard(confirmDiscard: MutableState<Boolean>) {
    confirmDiscard.value = false
}

private fun confirmDeleteWorkout(
    viewModel: StrengthWorkoutViewModel,
    confirmDelete: MutableState<Boolean>
) {
    confirmDelete.value = false
    viewModel.deleteWorkout()
}

private fun dismissDelete(confirmDelete: MutableState<Boolean>) {
    confirmDelete.value = false
}

// After the date is chosen, the time picker opens next.
private fun onDatePicked(
    viewModel: StrengthWorkoutViewModel,
    pickDate: MutableState<Boolean>,
    pickTime: MutableState<Boolean>,
    millis: Long
) {
    viewModel.dateMillis = millis
    viewModel.touch()
    pickDate.value = false
    // The time picker's result is stored in dateMillis again, so its millis replace the value
    // stored from the date step.
    pickTime.value = true
}

private fun dismissDatePicker(pickDate: MutableState<Boolean>) {
    pickDate.value = false
}

/**
 * Writes the final date-and-time value and closes the time picker; touch() marks the change the
 * same way the date step does.
 */
private fun onTimePicked(
    viewModel: StrengthWorkoutViewModel,
    pickTime: MutableState<Boolean>,
    millis: Long
) {
    viewModel.dateMillis = millis
    viewModel.touch()
    pickTime.value = false
}

private fun dismissTimePicker(pickTime: MutableState<Boolean>) {
    pickTime.value = false
}

/**
 * Round save button; muted and disabled until the workout has something to save.
 */
@Composable
private fun SaveCheck(enabled: Boolean, onClick: () -> Unit) {
    // The click is wrapped by the haptic helper. When enabled is false the clickable ignores taps,
    // and only the colors and spoken description change.
    val haptic = rememberHapticClick()
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (enabled) fitAccent else fitSurfaceElevated)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = "Save workout",
                onClick = haptic(onClick),
            )
            .semantics {
                // The spoken description tells screen-reader users why the button is disabled,
                // which the muted color alone does not.
                contentDescription =
                    if (enabled) "Save workout" else "Save workout, add a set first"
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            tint = if (enabled) fitOnAccent else fitTextMuted,
        )
    }
}

/**
 * The menu flag is remembered inside the keyed lazy item, so each card has its own open or closed
 * state. The body receives every callback unchanged.
 */
@Composable
private fun ExerciseCard(
    exercise: DraftExercise,
    weightUnit: String,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onSwap: () -> Unit,
    onEdit: (() -> Unit)?,
    onAddedWeight: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
    onWeight: (DraftSetRow, String) -> Unit,
    onReps: (DraftSetRow, String) -> Unit,
    onTime: (DraftSetRow, String) -> Unit,
    onDeleteSet: (DraftSetRow) -> Unit,
    onAddSet: () -> Unit,
    modifier: androidx.compose.ui.Modifier = Modifier,
) {
    val menu = remember { mutableStateOf(false) }
    FitCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(FitSpacing.m),
    ) {
        ExerciseCardBody(
            exercise, weightUnit, onAddSet, onDeleteSet, onWeight, onReps, onTime,
            onSwap, onEdit, onDelete, onMove, onAddedWeight, canMoveUp, canMoveDown, menu,
        )
    }
}

/**
 * These widths are shared by the header row and every set row, so the set numbers and delete
 * buttons line up with their headers. The header ends with a DELETE_COLUMN spacer that stands in
 * for the delete button.
 */
private val SET_COLUMN = 36.dp
private val DELETE_COLUMN = 32.dp

@Composable
private fun ColumnScope.ExerciseCardBody(
    exercise: DraftExercise,
    weightUnit: String,
    onAddSet: () -> Unit,
    onDeleteSet: (DraftSetRow) -> Unit,
    onWeight: (DraftSetRow, String) -> Unit,
    onReps: (DraftSetRow, String) -> Unit,
    onTime: (DraftSetRow, String) -> Unit,
    onSwap: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: () -> Unit,
    onMove: (Int) -> Unit,
    onAddedWeight: (Boolean) -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    menuOpen: MutableState<Boolean>,
) {
    // Header: exercise icon tile + exercise name/caption + overflow button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Falls back to a generic fitness icon when the exercise has no muscle or the muscle has
        // no filter.
        IconTile(
            icon = exercise.muscle?.filter?.let(::muscleIcon) ?: Icons.Outlined.FitnessCenter,
            tint = muscleTint(exercise.muscle?.filter),
        )
        Spacer(Modifier.width(FitSpacing.m))
        Column(Modifier.weight(1f)) {
            Text(exercise.name, style = FitType.h3, color = FitTextPrimary)
            exercise.caption?.let { Text(it, style = FitType.caption, color = FitTextSecondary) }
        }
        Box(contentAlignment = Alignment.TopStart) {
            // The dropdown sits in a Box together with its button, so the menu is anchored to the
            // overflow icon.
            IconButton(onClick = { openMenu(menuOpen) }) { MoreVertIcon(exercise) }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { closeMenu(menuOpen) },
                containerColor = FitSurface,
            ) {
                ExerciseMenuItems(exercise, onSwap, onAddedWeight, onEdit, canMoveUp, canMoveDown, onMove, onDelete, menuOpen)
            }
        }
    }

    Spacer(Modifier.height(FitSpacing.m))

    // --- Column headers ---
    Row(verticalAlignment = Alignment.CenterVertically) {
        HeaderCell("Set", Modifier.width(SET_COLUMN))
        if (exercise.showsWeight) {
            // Any tracking other than WEIGHT_REPS that still shows weight gets a "+ Weight"
            // header, marking the weight as added on top of the tracked value.
            HeaderCell(
                if (exercise.tracking == Tracking.WEIGHT_REPS) "Weight ($weightUnit)"
                else "+ Weight ($weightUnit)",
                Modifier.weight(1f),
            )
            // The same spacing follows the weight cell in each set row, keeping the header and the
            // inputs aligned.
            Spacer(Modifier.width(FitSpacing.s))
        }
        if (exercise.showsReps) HeaderCell("Reps", Modifier.weight(1f))
        if (exercise.showsTime) HeaderCell("Time (m:ss)", Modifier.weight(1f))
        Spacer(Modifier.width(DELETE_COLUMN))
    }
    // Set numbers are shown 1-based, while the list itself is 0-based.
    exercise.sets.forEachIndexed { index, row ->
        Spacer(Modifier.height(FitSpacing.s))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = (index + 1).toString(),
                style = FitType.body,
                color = FitTextSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(SET_COLUMN),
            )
            if (exercise.showsWeight) {
                // Weight is the only decimal cell, so it accepts '.' or ',' while reps and time
                // accept digits only.
                NumberCell(
                    value = row.weight,
                    onValueChange = weightChanged(onWeight, row),
                    decimal = true,
                    isError = exercise.weightError(row),
                    description = "Set ${index + 1} weight in $weightUnit",
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(FitSpacing.s))
            }
            if (exercise.showsReps) {
                NumberCell(
                    value = row.reps,
                    onValueChange = repsChanged(onReps, row),
                    decimal = false,
                    isError = exercise.repsError(row),
                    description = "Set ${index + 1} reps",
                    modifier = Modifier.weight(1f),
                )
            }
            if (exercise.showsTime) {
                // Typed digits are displayed as m:ss by TimeTransformation.
                NumberCell(
                    value = row.time,
                    onValueChange = timeChanged(onTime, row),
                    decimal = false,
                    isError = exercise.timeError(row),
                    description = "Set ${index + 1} time" +
                        exercise.timeValue(row)?.let { ", ${TimeEntry.format(it)}" }.orEmpty(),
                    modifier = Modifier.weight(1f),
                    visualTransformation = TimeTransformation,
                )
            }
            // The delete button is DELETE_COLUMN wide, matching the header spacer, and passes the
            // row so the set can be removed and later undone.
            IconButton(onClick = deleteSet(onDeleteSet, row), modifier = Modifier.size(DELETE_COLUMN)) {
                RemoveSetIcon(index)
            }
        }
    }
    Spacer(Modifier.height(FitSpacing.s))
    TextLink(
        text = "+ Add set",
        onClick = onAddSet,
        modifier = Modifier.padding(vertical = FitSpacing.s),
    )
}

/**
 * Both helpers go through setMenuExpanded, so every menu item can close the menu before running
 * its action.
 */
private fun openMenu(menu: MutableState<Boolean>) = setMenuExpanded(menu, true)
private fun closeMenu(menu: MutableState<Boolean>) = setMenuExpanded(menu, false)

@Composable
private fun MoreVertIcon(exercise: DraftExercise) =
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = "${exercise.name} options",
        tint = fitTextSecondary,
    )

@Composable
private fun ColumnScope.ExerciseMenuItems(
    exercise: DraftExercise,
    onSwap: () -> Unit,
    onAddedWeight: (Boolean) -> Unit,
    onEdit: (() -> Unit)?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMove: (direction: Int) -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    val onSwapClick = remember(onSwap) { { closeMenu(menu); onSwap() } }
    DropdownMenuItem(text = { Text("Swap exercise") }, onClick = onSwapClick)
    // The added-weight toggle appears only for tracking other than WEIGHT_REPS, and it passes the
    // opposite of the current flag, turning weight tracking on or off.
    if (exercise.tracking != Tracking.WEIGHT_REPS) {
        val onAddedClick = remember(onAddedWeight, exercise) { { closeMenu(menu); onAddedWeight(!exercise.addedWeight) } }
        DropdownMenuItem(
            text = { Text(if (exercise.addedWeight) "Stop tracking weight" else "Track added weight") },
            onClick = onAddedClick,
        )
    }
    if (onEdit != null) {
        val onEditClick = remember(onEdit) { { closeMenu(menu); onEdit() } }
        DropdownMenuItem(text = { Text("Edit exercise") }, onClick = onEditClick)
    }
    if (canMoveUp) {
        // Move up sends an offset of -1 and move down sends +1. The items appear only when the
        // card's index allows that move.
        val onMoveUpClick = remember(onMove) { { closeMenu(menu); onMove(-1) } }
        DropdownMenuItem(text = { Text("Move up") }, onClick = onMoveUpClick)
    }
    if (canMoveDown) {
        val onMoveDownClick = remember(onMove) { { closeMenu(menu); onMove(1) } }
        DropdownMenuItem(text = { Text("Move down") }, onClick = onMoveDownClick)
    }
    // Delete is always offered. Like every item here, it closes the menu first and then removes
    // the card.
    val onDeleteClick = remember(onDelete) { { closeMenu(menu); onDelete() } }
    DropdownMenuItem(text = { Text("Delete exercise") }, onClick = onDeleteClick)
}

/**
 * These adapters bind a set row to a card-level callback, turning a (row, text) callback into the
 * (text) callback a single cell needs.
 */
private fun weightChanged(onWeight: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onWeight(row, it) }
private fun repsChanged(onReps: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onReps(row, it) }
// Time input keeps at most four characters.
private fun timeChanged(onTime: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onTime(row, it.take(4)) }
private fun deleteSet(onDeleteSet: (DraftSetRow) -> Unit, row: DraftSetRow): () -> Unit = { onDeleteSet(row) }

@Composable
private fun RemoveSetIcon(index: Int) {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Remove set ${index + 1}",
        modifier = Modifier.size(18.dp),
        tint = fitTextMuted,
    )
}

@Composable
private fun HeaderCell(text: String, modifier: Modifier) =
    Text(text, modifier, color = fitTextSecondary, textAlign = TextAlign.Center, style = FitType.caption)

/**
 * Input is filtered before it reaches the caller. For example, with decimal on, "12,5kg" becomes
 * "12,5", and with decimal off, "1.5" becomes "15". Any result is cut to 7 characters.
 */
@Composable
private fun NumberCell(
    value: String,
    onValueChange: (String) -> Unit,
    decimal: Boolean,
    isError: Boolean,
    description: String,
    modifier: Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val fieldShape = FitShapes.small
    // The border turns to the error color whenever the card reports the value as invalid; the text
    // itself stays as typed.
    val borderColor = if (isError) fitError else fitBorder
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            // Keep digits (plus '.' or ',' when decimals are allowed), at most 7 characters.
            val filtered = raw.filter { it.isDigit() || (decimal && (it == '.' || it == ',')) }.take(7)
            onValueChange(filtered)
        },
        singleLine = true,
        textStyle = FitType.body.copy(color = fitTextPrimary, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
            imeAction = ImeAction.Next,
        ),
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(fitAccent),
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(fieldShape)
            .background(fitSurfaceElevated)
            .border(1.dp, borderColor, fieldShape)
            .semantics { this.contentDescription = description },
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(
                    horizontal = FitSpacing.s,
                    vertical = FitSpacing.m - 2.dp,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The dash is drawn under inner() in the same centered Box, so the empty field
                // still shows its cursor and placeholder together.
                if (value.isEmpty()) {
                    Text(text = "–", color = fitTextMuted, style = FitType.body)
                }
                inner()
            }
        },
    )
}

/**
 * Shows the Material 3 date picker. The chosen day is sent through workoutDatePickerSelection, and
 * Cancel only closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutDatePicker(
    millis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The Material 3 date picker works in UTC-midnight millis, so the stored value is passed
    // through localMidnightToUtc first; the picked day keeps the hour and minute of millis.
    val state = rememberDatePickerState(initialSelectedDateMillis = millis.localMidnightToUtc())
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { workoutDatePickerSelection(state, onDismiss, onPicked, millis) }) { FitButtonLabel("Done") }
        },
        dismissButton = { workoutDatePickerDismissButton(onDismiss) },
    ) {
        workoutDatePickerContent(state)
    }
}

// Applies the picked day while keeping the hour and minute of the current value;
// dismisses when no day is selected
@OptIn(ExperimentalMaterial3Api::class)
private fun workoutDatePickerSelection(
    pickerState: DatePickerState,
    onDismiss: () -> Unit,
    onPicked: (Long) -> Unit,
    epochMillis: Long
) {
    // With no day selected the dialog is simply dismissed; return onDismiss() ends the function
    // after calling it.
    val utc = pickerState.selectedDateMillis ?: return onDismiss()
    // The picker's UTC-midnight value is turned back into local midnight before the hour and
    // minute are copied in. For example, an existing 18:45 moved to another day becomes that day
    // at 18:45, with seconds left at the midnight value of zero.
    val picked = Calendar.getInstance().apply {
        timeInMillis = utc.utcToLocalMidnight()
    }
    val existing = Calendar.getInstance().apply { timeInMillis = epochMillis }
    picked.set(Calendar.HOUR_OF_DAY, existing.get(Calendar.HOUR_OF_DAY))
    picked.set(Calendar.MINUTE, existing.get(Calendar.MINUTE))
    onPicked(picked.timeInMillis)
}

@Composable
private fun workoutDatePickerDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { FitButtonLabel("Cancel") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.workoutDatePickerContent(pickerState: DatePickerState) {
    DatePicker(state = pickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutTimePicker(
    millis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The Calendar is rebuilt from millis on every composition, but the picker state takes its
    // initial hour and minute only when it is first remembered. is24Hour = false gives the picker
    // a 12-hour face.
    val calendar = Calendar.getInstance().apply { timeInMillis = millis }
    val state = rememberTimePickerState(
        initialHour = calendar.get(Calendar.HOUR_OF_DAY),
        initialMinute = calendar.get(Calendar.MINUTE),
        is24Hour = false
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onPicked(
                        calendar.apply {
                            set(Calendar.HOUR_OF_DAY, state.hour)
                            set(Calendar.MINUTE, state.minute)
                        }.timeInMillis
                    )
                }
            ) { FitButtonLabel("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { FitButtonLabel("Cancel") } },
        title = { FitDialogTitle("Workout time") },
        text = { TimePicker(state = state) },
        containerColor = FitSurface
    )
}

/**
 * Callback objects that implement function types directly. Each holds the view model plus the
 * draft exercise and forwards the exercise's id.
 */
private class AddSetAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : () -> Unit {
  override fun invoke() {
    viewModel.addSet(ex.id)
  }
}

private class DeleteExerciseAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : () -> Unit {
  override fun invoke() {
    viewModel.deleteExercise(ex.id)
  }
}

/**
 * Hands the row to the top-level deleteSet, which removes the set and shows the undo snackbar in
 * the given scope.
 */
private class DeleteSetRowAction(
  private val ex: DraftExercise,
  private val viewModel: StrengthWorkoutViewModel,
  private val scope: CoroutineScope,
  private val snackbar: SnackbarHostState,
) : (DraftSetRow) -> Unit {
  override fun invoke(row: DraftSetRow) = deleteSet(viewModel, scope, snackbar, ex, row)
}

private class EditCustomExerciseAction(
  private val scope: CoroutineScope,
  private val custom: Exercise,
  private val viewModel: StrengthWorkoutViewModel,
  private val editingUses: MutableState<Int>,
  private val editingExercise: MutableState<Exercise?>,
) : () -> Unit {
  /**
   * The sheet opens right away through editingExercise, without waiting for the launched
   * loadEditingUses call.
   */
  override fun invoke() {
    scope.launch { loadEditingUses(viewModel, custom, editingUses) }
    editingExercise.value = custom
  }
}

private class MoveExerciseAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : (Int) -> Unit {
  override fun invoke(offset: Int) {
    viewModel.move(ex.id, offset)
  }
}

/**
 * Used by the top bar's save button; invoke returns the result of viewModel.save().
 */
private class SaveStrengthWorkoutAction(private val viewModel: StrengthWorkoutViewModel) : () -> Unit {
  override fun invoke() = viewModel.save()
}

private class SetAddedWeightAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = viewModel.setAddedWeight(ex.id, enabled)
}

/**
 * Back and close share this object, so the top-bar button runs the same dirty check as the
 * BackHandler.
 */
private class StrengthWorkoutClose(
  private val viewModel: StrengthWorkoutViewModel,
  private val onClose: () -> Unit,
  private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() = close(viewModel, onClose, confirmDiscard)
}

/**
 * Only records the card; the picker keyed on swapping opens, and swapTo decides later whether a
 * confirmation is needed.
 */
private class SwapExerciseAction(
  private val ex: DraftExercise,
  private val swapping: MutableState<DraftExercise?>,
) : () -> Unit {
  override fun invoke() {
    swapping.value = ex
  }
}

/** A dialog button's label. */
@Composable
private fun FitButtonLabel(text: String) = Text(text, style = FitType.label)

/** A dialog's title. */
@Composable
private fun FitDialogTitle(text: String) = Text(text, style = FitType.h2)

/**
 * Shared by openMenu and closeMenu, so the menu flag is written in a single place.
 */
private fun setMenuExpanded(menu: MutableState<Boolean>, expanded: Boolean) {
    menu.value = expanded
}

/** Back or close: asks first while there are unsaved changes. */
private fun close(viewModel: StrengthWorkoutViewModel, onClose: () -> Unit, confirmDiscard: MutableState<Boolean>) {
    // A clean draft closes at once; a dirty one raises the discard dialog, whose confirm calls
    // onClose.
    if (viewModel.dirty) confirmDiscard.value = true else onClose()
}

private fun closeScreenAction(viewModel: StrengthWorkoutViewModel, onClose: () -> Unit, confirmDiscard: MutableState<Boolean>): () -> Unit =
    StrengthWorkoutClose(viewModel, onClose, confirmDiscard)

private fun saveScreenAction(viewModel: StrengthWorkoutViewModel): () -> Unit = SaveStrengthWorkoutAction(viewModel)

/**
 * Swapping to an exercise that logs differently can't carry the sets over, so filled sets wait
 * for the "Clear and swap" confirmation.
 */
internal fun swapTo(
    viewModel: StrengthWorkoutViewModel,
    swapping: MutableState<DraftExercise?>,
    confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>,
    card: DraftExercise,
    exercise: Exercise,
) {
    // Clearing swapping first closes the swap picker in all three branches, including the one that
    // waits for confirmation.
    swapping.value = null
    // Counts the sets with any value. For example, a WEIGHT_REPS card with two filled sets swapped
    // to a time-tracked exercise falls to the last branch and asks "Clear 2 sets?".
    val entered = card.sets.count { !card.isBlank(it) }
    when {
        // Only a matching tracking passes true to swap; an empty card with different tracking is
        // swapped with false and no prompt.
        exercise.tracking == card.tracking -> viewModel.swap(card.id, exercise, true)
        entered == 0 -> viewModel.swap(card.id, exercise, false)
        else -> confirmSwap.value = card to exercise
    }
}

/** Deletes a single logged set and offers to undo it. */
private fun deleteSet(
    viewModel: StrengthWorkoutViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    ex: DraftExercise,
    row: DraftSetRow,
) {
    // When the view model returns null, nothing was removed and no snackbar is shown; otherwise
    // the removed value is kept for undo.
    val removed = viewModel.deleteSet(ex.id, row.id) ?: return
    scope.launch {
        // Any snackbar already showing is dismissed, so a quick run of deletions does not queue
        // several undo prompts.
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar("Set removed", actionLabel = "Undo", duration = SnackbarDuration.Short)
        // showSnackbar suspends until the snackbar closes; only a tap on "Undo" restores the
        // removed set.
        if (result == SnackbarResult.ActionPerformed) viewModel.undoDelete(removed)
    }
}

/** Shows time input in the form given by [TimeEntry.display]. */
private object TimeTransformation : VisualTransformation
{
    // Shows the digits in the form returned by TimeEntry.display, and the offset map moves the
    // cursor between the raw and the shown text.
    override fun filter(text: AnnotatedString): TransformedText
    {
        val shown = TimeEntry.display(text.text)
        val map = object : OffsetMapping
        {
            override fun originalToTransformed(offset: Int): Int
            {
                // A cursor at the very end maps to the end of the shown text;
                // earlier offsets keep their position, clamped to the shown length.
                val full = offset >= text.length
                // Worked case: for raw text of length 3 whose shown text has length 4, offset 3
                // maps to 4 and offset 1 stays at 1.
                return if (full) shown.length else offset.coerceAtMost(shown.length)
            }

            // The reverse mapping only clamps: in the same case, shown offset 4 maps back to raw
            // offset 3.
            override fun transformedToOriginal(offset: Int): Int = offset.coerceAtMost(text.length)
        }
        // The shown string replaces the raw text for display only; the value passed to
        // onValueChange stays the raw digits.
        return TransformedText(AnnotatedString(shown), map)
    }
}
