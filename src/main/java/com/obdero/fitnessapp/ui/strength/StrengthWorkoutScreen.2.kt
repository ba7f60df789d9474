/*
 * Renders a Compose screen for logging or editing a strength workout, backed by
 * StrengthWorkoutViewModel. A LazyColumn draws fixed rows around one card per draft exercise, and
 * sheets and dialogs are composed after the Scaffold. Each overlay is driven by a remembered local
 * variable: setting it non-null or true shows the overlay, and the overlay's callbacks reset it.
 * Edits to the workout go straight to view-model methods. The local functions close, deleteSet,
 * swapTo and openCreate coordinate state shared by several overlays, such as the card being
 * swapped and the exercises picked before a new one is created.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog
import kotlinx.coroutines.launch

/**
 * Logs & edits a strength session.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun StrengthWorkoutScreen(onClose: () -> Unit, viewModel: StrengthWorkoutViewModel = viewModel()) {
    // The draft is read on each composition. The list below iterates its exercises, and the add
    // picker uses their ids to mark exercises that are already in the workout.
    val draft = viewModel.draft
    val units = LocalAppSettings.current.unitSystem
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // catalog and recent keep their last values while the screen is in the background.
    val catalog by viewModel.catalog.collectAsStateWithLifecycle()
    val recent by viewModel.recentlyUsed.collectAsStateWithLifecycle()
    // Build once per catalog so we don't recompute categories / relevance
    // ranking on every recomposition.
    val exercisePicker = remember(catalog) { ExercisePicker(catalog) }
    // Holds the card whose exercise is being replaced. While it is non-null, the swap picker at
    // the bottom is shown, and the create sheet's Replace mode reads it.
    var swapping by remember { mutableStateOf<DraftExercise?>(null) }
    // Holds a pending swap that would clear the sets already entered. It waits here until the
    // confirmation dialog is answered.
    var confirmSwap by remember { mutableStateOf<Pair<DraftExercise, Exercise>?>(null) }
    // Holds the name typed before creating a new exercise. Null hides the create sheet, but an
    // empty string still shows it.
    var creating by remember { mutableStateOf<String?>(null) }
    var editingExercise by remember { mutableStateOf<Exercise?>(null) }
    // Set by a card's onRemove to the usage count of that card's exercise, and passed to
    // EditExerciseSheet.
    var editingUses by remember { mutableStateOf(0) }
    // Starts false and changes only when the repository check launched by openCreate finishes.
    var atLimit by remember { mutableStateOf(false) }
    // Keeps the picker's selection while the create sheet is open, so that a confirmed new
    // exercise is added together with it.
    var pickedBeforeCreate by remember { mutableStateOf<List<Exercise>?>(null) }
    var addingExercise by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    // The effect is keyed on the message, so a new message cancels the running showSnackbar, which
    // dismisses that snackbar, and shows the new one. A null message shows nothing.
    LaunchedEffect(viewModel.message) {
        viewModel.message?.let { snackbar.showSnackbar(it) }
    }
    // Closing with unsaved changes asks before discarding them.
    fun close() { if (viewModel.dirty) confirmDiscard = true else onClose() }
    // The handler is disabled while the draft is clean, so system back then passes to outer
    // handlers and onClose is not called here.
    BackHandler(enabled = viewModel.dirty) { confirmDiscard = true }
    // Delete a single logged set and offer to undo it.
    fun deleteSet(ex: DraftExercise, row: DraftSetRow) {
        // A null result means nothing was removed, so no undo snackbar appears.
        val removed = viewModel.deleteSet(ex.id, row.id) ?: return
        scope.launch {
            // SnackbarHostState shows one snackbar at a time and queues the rest. Dismissing the
            // current one first lets a second quick delete offer its own Undo straight away.
            snackbar.currentSnackbarData?.dismiss()
            val result = snackbar.showSnackbar("Set removed", actionLabel = "Undo", duration = SnackbarDuration.Short)
            // Only tapping Undo restores the set. A timeout or a dismissal leaves it deleted.
            if (result == SnackbarResult.ActionPerformed) viewModel.undoDelete(removed)
        }
    }
    // Swapping to an exercise that logs differently can't carry the sets over,
    // so ask before wiping the entered numbers.
    fun swapTo(card: DraftExercise, exercise: Exercise) {
        swapping = null
        // Counts the rows that card.isBlank reports as filled. For example, three rows with two
        // filled gives 2, so a swap to a different tracking asks first.
        val entered = card.sets.count { !card.isBlank(it) }
        when {
            // Matching tracking swaps at once with true. Differing tracking with nothing entered
            // swaps with false and does not ask. Otherwise the pair waits in confirmSwap, and that
            // dialog also passes false.
            exercise.tracking == card.tracking -> viewModel.swap(card.id, exercise, true)
            entered == 0 -> viewModel.swap(card.id, exercise, false)
            else -> confirmSwap = card to exercise
        }
    }
    fun openCreate(typed: String, picked: List<Exercise>) {
        // isAtLimit suspends, so it runs in the screen scope. The sheet opens on the next line
        // without waiting for the result.
        scope.launch { atLimit = viewModel.exerciseRepository.isAtLimit() }
        pickedBeforeCreate = picked
        creating = typed
    }
    Scaffold(
        containerColor = AppColor.SurfaceBase,
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            // Keep the focused field above the keyboard/done bar.
            contentPadding = PaddingValues(bottom = Spacing.xl + WindowInsets.ime.asPaddingValues().calculateBottomPadding()),
        ) {
            // The header receives close, not onClose, so its close action also goes through the
            // dirty check.
            item(key = "top") { topItem(viewModel, ::close) }
            item(key = "date") { dateItem(viewModel) { pickDate = true } }
            // The empty hint waits until loaded is true, so it does not show while the draft is
            // still loading.
            if (viewModel.loaded && draft.exercises.isEmpty()) item(key = "empty") { emptyExercisesMessage() }
            // Cards are keyed by draft exercise id, so each card keeps its remembered state when
            // others are added, removed or reordered. Ids must be unique, because LazyColumn
            // throws on duplicate keys.
            items(draft.exercises, key = { it.id }) { ex ->
                exerciseCard(
                    ex = ex,
                    units = units,
                    onSetType = viewModel::setType,
                    onValue1 = viewModel::setValue1,
                    onValue2 = viewModel::setValue2,
                    onCopyLast = viewModel::copyLastSet,
                    onAdd = viewModel::addSet,
                    onDelete = ::deleteSet,
                    onRest = viewModel::setRestTimer,
                    snackbar = snackbar,
                    scope = scope,
                    onSwap = { swapping = ex },
                    catalog = catalog,
                    onRemove = { editingUses = viewModel.usageCount(ex.exercise.id) },
                    onNote = viewModel::setNote,
                    onRepRange = viewModel::setRepRange,
                    onEditExercise = { editingExercise = ex.exercise },
                )
            }
            // Only opens the picker. The chosen exercises are added in the picker's onSelectMany.
            item(key = "add_exercise") { addExerciseItem(setAddingExercise = { addingExercise = it }) }
            item(key = "duration") { durationItem(viewModel::setDuration) }
            item(key = "notes") { notesItem(workoutNotes = viewModel.workoutNotes, onChange = viewModel::setWorkoutNotes) }
            item(key = "template") { templateItem(onSaveTemplate = viewModel::saveAsTemplate) }
            // takeIf yields null for an empty draft, so the blocker row is skipped until at least
            // one exercise exists.
            viewModel.blocker?.takeIf { draft.exercises.isNotEmpty() }?.let { msg ->
                item(key = "blocker") { blockerItem(msg) }
            }
            // Editing an entry offers permanent removal; logging a new one doesn't
            // (there's nothing saved to delete). Only exists for a saved workout.
            if (viewModel.isEditing) item(key = "delete") { deleteItem { confirmDelete = true } }
        }
    }
    // Choosing exercises closes the sheet and then adds them. Creating from here passes an empty
    // list, so only the new exercise is added.
    if (addingExercise) {
        ExercisePickerSheet(
            exercises = exercisePicker.all,
            existingExerciseIds = draft.exercises.map { it.exercise.id }.toSet(),
            getCategory = exercisePicker::categoryOf,
            primaryMuscleOf = exercisePicker::primaryMuscleOf,
            requiredEquipmentOf = exercisePicker::requiredEquipmentOf,
            preferredEquipment = exercisePicker.preferredEquipment,
            recentExercises = recent,
            atExerciseLimit = exercisePicker.atLimit,
            onSelectMany = { list ->
                addingExercise = false
                viewModel.addExercises(list)
            },
            onCreateExercise = { openCreate(it, emptyList()) },
            onDismiss = { addingExercise = false },
        )
    }
    // remember is keyed on both catalog and target, so the list of other exercises is rebuilt only
    // when one of them changes.
    editingExercise?.let { target ->
        val others = remember(catalog, target) {
            catalog.asSequence().filter { it.id != target.id }.toList()
        }
        EditExerciseSheet(
            exercise = target,
            existingExercises = others,
            usageCount = editingUses,
            threshold = ExerciseCatalog.MIN_USES_TO_CREATE,
            onSave = viewModel::editExercise,
            onDelete = viewModel::removeExercise,
            onDismiss = { editingExercise = null },
        )
    }
    // The Elvis fallback is needed because a delegated var cannot be smart-cast after the null
    // check. In Add mode, distinct removes the new exercise if it equals one already picked.
    if (creating != null) {
        CreateExerciseSheet(
            initialName = creating ?: "",
            existingNames = catalog.map { it.name }.toSet(),
            onConfirm = { ex, mode ->
                val exercises = pickedBeforeCreate.orEmpty()
                creating = null
                pickedBeforeCreate = null
                if (mode == PickMode.Replace) {
                    // With no card being swapped, Replace does nothing; the swap follows swapTo's tracking rules.
                    swapping?.let { swapTo(it, ex) }
                    // swapTo already clears swapping. This line also clears it on the path where
                    // swapping was null, so both paths end with the swap picker closed.
                    swapping = null
                } else {
                    // Keep the exercises picked so far and add the new one.
                    viewModel.addExercises((exercises + ex).distinct())
                }
            },
            onDismiss = {
                // Back out of creating but keep everything picked so far.
                creating = null
                addingExercise = true
            },
            reachedExerciseLimit = atLimit,
        )
    }
    // Confirming calls onClose directly, which skips close's dirty check so the dialog does not
    // reopen.
    if (confirmDiscard) {
        AppDialog(
            onDismiss = { confirmDiscard = false },
            title = "Discard workout?",
            onConfirm = { confirmDiscard = false; onClose() },
            confirmLabel = "Discard",
            onCancel = { confirmDiscard = false },
        ) { Text("Your logged sets will be lost.", style = AppText.Body) }
    }
    // deleteWorkout receives onClose, so when and whether the screen closes after deletion is
    // decided by the view model.
    if (confirmDelete) {
        AppDialog(
            onDismiss = { confirmDelete = false },
            title = "Delete this workout?",
            onConfirm = { confirmDelete = false; viewModel.deleteWorkout(onClose) },
            confirmLabel = "Delete",
            onCancel = { confirmDelete = false },
            isDestructive = true,
        ) { Text("This removes the workout and all its sets for good.", style = AppText.Body) }
    }
    // Date and time are separate pickers.
    if (pickDate) DatePickerSheet(initialMillis = viewModel.startedAtMillis, onPick = viewModel::setStartedDate, onDismiss = { pickDate = false })
    // Both pickers open at startedAtMillis, and each one hands its result to its own setter.
    if (pickTime) TimePickerSheet(initialMillis = viewModel.startedAtMillis, onPick = viewModel::setStartedTime, onDismiss = { pickTime = false })
    // The swap list keeps the catalog entries in the current exercise's category, minus the
    // exercise itself.
    swapping?.let { current ->
        val others = remember(catalog, current) {
            // Keeps only catalog entries that categoryOf puts in the same category as the card's
            // exercise, and drops that exercise itself.
            catalog
                .asSequence()
                .filter { it.id != current.exercise.id }
                .filter { exercisePicker.categoryOf(it) == exercisePicker.categoryOf(current.exercise) }
                .toList()
        }
        // An empty existingExerciseIds marks nothing as already added. Only the first selected
        // exercise is used. Creating from here stores the card's current exercise as the picked
        // list.
        ExercisePickerSheet(
            exercises = others,
            existingExerciseIds = emptySet(),
            getCategory = exercisePicker::categoryOf,
            primaryMuscleOf = exercisePicker::primaryMuscleOf,
            requiredEquipmentOf = exercisePicker::requiredEquipmentOf,
            preferredEquipment = exercisePicker.preferredEquipment,
            recentExercises = recent,
            atExerciseLimit = exercisePicker.atLimit,
            onSelectMany = { selected ->
                selected.firstOrNull()?.let { swapTo(current, it) }
            },
            onCreateExercise = { openCreate(it, listOf(current.exercise)) },
            onDismiss = { swapping = null },
        )
    }
    // Confirming swaps with false before clearing the pair, so the sets are cleared as the dialog
    // text says.
    confirmSwap?.let { (card, newEx) ->
        AppDialog(
            onDismiss = { confirmSwap = null },
            title = "Replace ${card.exercise.name}?",
            onConfirm = { viewModel.swap(card.id, newEx, false); confirmSwap = null },
            confirmLabel = "Replace",
            onCancel = { confirmSwap = null },
            maxWidth = 340.dp,
        ) {
            // Any tracking other than Time is described as reps.
            Text(
                "${newEx.name} logs by ${if (newEx.tracking == ExerciseTracking.Time) "time" else "reps"}, so the weight/reps you entered can't carry over and will be cleared.",
                style = AppText.Body,
            )
        }
    }
}

/** Blocker message, in the palette's error colour. */
@Composable
internal fun LazyItemScope.blockerItem(blocker: String) {
    // The test tag is applied before the padding, so it covers the padded area.
    Text(blocker, style = AppText.Caption, color = AppColor.Error,
        modifier = Modifier.fillMaxWidth().testTag("blocker").padding(horizontal = Spacing.xs))
}

/**
 * The button only raises the confirmation flag. Nothing is deleted until the dialog is confirmed.
 */
@Composable
internal fun LazyItemScope.deleteItem(confirmDelete: () -> Unit) {
    // Only shown while editing a saved workout.
    TextButton(
        onClick = confirmDelete,
        modifier = Modifier.fillMaxWidth().testTag("delete-workout"),
    ) { Text("Delete workout", color = AppColor.Error) }
}

/**
 * Always passes true. The sheet itself resets the flag when it closes.
 */
@Composable
private fun LazyItemScope.addExerciseItem(setAddingExercise: (Boolean) -> Unit) {
    AppOutlineButton(
        onClick = { setAddingExercise(true) },
        modifier = Modifier.fillMaxWidth().testTag("add-exercise"),
    ) {
        // The icon has a null contentDescription because the text beside it already names the
        // action.
        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(Spacing.md))
        Spacer(Modifier.width(Spacing.xs))
        Text("Add exercise")
    }
}

/**
 * Hours and minutes live only in this item's remembered state and start at zero. Wheel changes
 * update them immediately, but only Apply sends formatDuration's string to setDuration and closes
 * the sheet.
 */
@Composable
private fun LazyItemScope.durationItem(setDuration: (String) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    var hours by remember { mutableIntStateOf(0) }
    var minutes by remember { mutableIntStateOf(0) }
    if (editing) {
        WheelDurationSheet(
            hours = hours,
            minutes = minutes,
            onHoursChange = { hours = it },
            onMinutesChange = { minutes = it },
            onApply = { setDuration(formatDuration(hours, minutes)); editing = false },
            onDismiss = { editing = false },
        )
    }
    // The readout always shows the local hours and minutes, not a value read back from the view
    // model.
    OutlinedCard(
        onClick = { editing = true },
        modifier = Modifier.fillMaxWidth().testTag("duration"),
    ) {
        Text(
            "Duration: ${formatDuration(hours, minutes)}  ·  tap to edit",
            style = AppText.Body,
            modifier = Modifier.fillMaxWidth().padding(Spacing.md),
        )
    }
}

/**
 * Only the date is shown here. The tap opens the date picker through the pickDate callback.
 */
@Composable
private fun LazyItemScope.dateItem(viewModel: StrengthWorkoutViewModel, pickDate: () -> Unit) {
    // The workout date as a tappable readout: tap it to open the picker.
    Row(
        modifier = Modifier.fillMaxWidth().testTag("started-at"),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        OutlinedCard(onClick = pickDate, modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.padding(Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.CalendarToday, contentDescription = null, modifier = Modifier.size(Spacing.md), tint = AppColor.OnSurfaceMuted)
                // The text is reformatted from startedAtMillis on each recomposition, so a date
                // picked in the sheet appears here at once.
                Text(formatShortDate(viewModel.startedAtMillis), style = AppText.Body)
            }
        }
    }
}

/**
 * The field is controlled: each keystroke goes through onChange and returns as workoutNotes.
 * maxLines limits the visible height, not the length of the text.
 */
@Composable
private fun LazyItemScope.notesItem(workoutNotes: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = workoutNotes,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("workout-notes"),
        label = { Text("Workout notes") },
        maxLines = 3,
        colors = fieldColors(),
    )
}

/**
 * Saving needs no arguments here. The view model builds the template from its own draft.
 */
@Composable
private fun LazyItemScope.templateItem(onSaveTemplate: () -> Unit) {
    TextButton(
        onClick = onSaveTemplate,
        modifier = Modifier.fillMaxWidth().testTag("save-as-template"),
    ) { Text("Save as template") }
}

/**
 * Shown only by the screen once loading has finished and the draft has no exercises.
 */
@Composable
private fun LazyItemScope.emptyExercisesMessage() {
    Text(
        "Add an exercise below to start logging.",
        style = AppText.Body,
        color = AppColor.OnSurfaceMuted,
        modifier = Modifier.fillMaxWidth().testTag("empty-strength-exercises").padding(Spacing.md),
    )
}
