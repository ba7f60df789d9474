/*
 * Builds two Compose screens for choosing and defining strength exercises: a full-screen picker
 * dialog over an ExerciseCatalog, and a bottom sheet that creates or edits one of the user's own
 * exercises. The picker keeps its query, muscle filter, equipment filter and picked list in
 * remembered state. On every recomposition it reruns catalog.search with the trimmed query and
 * both filters, then lays the results out in a LazyColumn, grouped by muscle when no text is
 * typed. Row taps go through one local tap function, which either returns a single exercise
 * through onDone or toggles it in the picked list. The editor sheet seeds its fields from the
 * edited exercise or the typed name, revalidates the name on each recomposition, and calls onSave
 * only while validation passes and the limit allows it.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AccessibilityNew
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.SportsGymnastics
import androidx.compose.material.icons.outlined.SportsMartialArts
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obdero.fitnessapp.data.ExerciseBackfill
import com.obdero.fitnessapp.data.ExerciseNameProblem
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.SegmentedTabs
import com.obdero.fitnessapp.ui.design.StatusPill
import com.obdero.fitnessapp.ui.design.StatusTone
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.cardShape
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitOnAccent
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog
import com.obdero.fitnessapp.workout.ExerciseNames
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.MuscleFilter
import com.obdero.fitnessapp.workout.Tracking

/*
 * The searchable exercise picker plus the sheet for creating and editing your own
 * exercises. Your own exercises appear in search with a small "Custom" tag.
 */

/** The icon for a filter group's icon tile. */
fun muscleIcon(filter: MuscleFilter): ImageVector = when (filter) {
    // The when is exhaustive over MuscleFilter with no else branch, so adding a filter entry stops
    // this from compiling until it gets an icon. CHEST and FULL_BODY share one icon and are told
    // apart only by the tint from muscleTint.
    MuscleFilter.CHEST -> Icons.Outlined.FitnessCenter
    MuscleFilter.BACK -> Icons.Outlined.AccessibilityNew
    MuscleFilter.SHOULDERS -> Icons.Outlined.SportsGymnastics
    MuscleFilter.ARMS -> Icons.Outlined.SportsMartialArts
    MuscleFilter.LEGS -> Icons.Outlined.DirectionsRun
    MuscleFilter.CORE -> Icons.Outlined.SelfImprovement
    MuscleFilter.FULL_BODY -> Icons.Outlined.FitnessCenter
}

/** The tint for a filter group's icon tile. */
@Composable
fun muscleTint(filter: MuscleFilter?): Color = when (filter) {
    // Null stands for "no filter" and gets the accent tint. Several groups share a colour:
    // SHOULDERS and CORE are both FitWarning, and ARMS, FULL_BODY and null are all FitAccent.
    null -> FitAccent
    MuscleFilter.CHEST -> FitError
    MuscleFilter.BACK -> FitInfo
    MuscleFilter.SHOULDERS -> FitWarning
    MuscleFilter.ARMS -> FitAccent
    MuscleFilter.LEGS -> FitSuccess
    MuscleFilter.CORE -> FitWarning
    MuscleFilter.FULL_BODY -> FitAccent
}

/**
 * The exercise picker as a full-screen overlay. Search across both catalogs, add one
 * exercise, or add several in a row.
 *
 * @param multiSelect turns on checkboxes and an "Add N" button; tapping a row otherwise
 *   returns that single exercise immediately.
 * @param onDone called with the exercises to add (one when not multi-selecting).
 * @param onCreate called with whatever was typed (empty if nothing) and the exercises
 *   picked so far when the user wants a custom exercise.
 * @param onMyExercises shows a "My exercises" menu entry when non-null.
 */
@Composable
fun ExercisePickerDialog(
    catalog: ExerciseCatalog,
    recent: List<Exercise>,
    alreadyAdded: Set<String>,
    multiSelect: Boolean,
    onDone: (List<Exercise>) -> Unit,
    onCreate: (typed: String, picked: List<Exercise>) -> Unit,
    onMyExercises: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // These values are remembered only while the dialog stays in composition. Reopening the picker
    // starts with an empty query, both filters cleared and nothing picked.
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf<MuscleFilter?>(null) }
    var equipment by remember { mutableStateOf<Equipment?>(null) }
    // A snapshot state list, so each add or remove recomposes the rows' check marks and the bottom
    // button. Its order is the tap order, and onDone receives the exercises in that order.
    val picked = remember { mutableStateListOf<Exercise>() }
    // Whether the overflow dropdown is open. It is set by the More options button and cleared by
    // dismissing the menu or choosing its item.
    var menu by remember { mutableStateOf(false) }

    // Open with the search field focused; a failed request is ignored.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once when the dialog enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Exercises whose id is in alreadyAdded are ignored here, and their rows are also disabled. In
    // single mode the first tap finishes the picker with a one-element list. In multi mode the tap
    // toggles membership by id.
    fun tap(ex: Exercise) {
        if (ex.id in alreadyAdded) return
        if (!multiSelect) {
            onDone(listOf(ex))
            return
        }
        // Membership is checked by id, not by object equality. For example, with picked = [A],
        // tapping A empties the list, and tapping B then gives [B].
        if (picked.any { it.id == ex.id }) picked.removeAll { it.id == ex.id } else picked.add(ex)
    }

    // The trimmed text drives the search and the create labels, but the field keeps showing the
    // raw input. Typing "  squat " searches for "squat" and offers Create "squat".
    val q = query.trim()
    // The search is rerun on every recomposition, including ones caused only by a pick toggle or
    // the menu opening.
    val results = catalog.search(q, filter, equipment)
    // Browsing means no text and both filters cleared; any one of them switches the Recent section
    // off.
    val browsing = q.isEmpty() && filter == null && equipment == null
    // At most StrengthWorkoutViewModel.RECENT recent entries are shown. An exercise can appear
    // both here and in the results, which is why the two sections use different key prefixes.
    val recentShown = if (browsing) recent.take(StrengthWorkoutViewModel.RECENT) else emptyList()

    // usePlatformDefaultWidth = false lets the dialog fill the screen width.
    // decorFitsSystemWindows = false lets content draw under the system bars, which the inset
    // paddings below then push it clear of.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The status bar, navigation bar and keyboard insets are applied to the outer column, so
        // the results list shrinks and the Add button stays above the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .background(FitBackground)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // Header, search and filters share one padded column; only the results list
            // below scrolls.
            Column(Modifier.padding(horizontal = FitSpacing.screenSide)) {
                // The title depends only on multiSelect. Single mode is labelled as a swap because
                // a tap returns immediately with one exercise.
                TopBar(
                    title = if (multiSelect) "Add exercise" else "Swap exercise",
                    navigationIcon = {
                        HeaderIconButton(Icons.Filled.Close, "Close", onDismiss)
                    },
                    actions = {
                        if (onMyExercises != null) {
                            // The Box anchors the dropdown to the overflow button. The whole menu
                            // is left out when onMyExercises is null.
                            Box {
                                HeaderIconButton(Icons.Filled.MoreVert, "More options", { menu = true })
                                DropdownMenu(
                                    expanded = menu,
                                    onDismissRequest = { menu = false },
                                    containerColor = FitSurface,
                                ) {
                                    // The menu is closed before onMyExercises runs, so it is not
                                    // left expanded if the dialog stays on screen.
                                    DropdownMenuItem(
                                        text = { Text("My exercises") },
                                        onClick = { menu = false; onMyExercises() },
                                    )
                                }
                            }
                        }
                    },
                )

                // Input is capped at 40 characters, so pasted text longer than that is cut. The
                // focus requester is attached here so the opening effect can focus this field.
                FitTextField(
                    label = null,
                    value = query,
                    onValueChange = { query = it.take(40) },
                    placeholder = "Search exercises",
                    leadingIcon = Icons.Outlined.Search,
                    modifier = Modifier.focusRequester(focus),
                )

                Spacer(Modifier.height(FitSpacing.s))
                // A null entry is placed before every MuscleFilter value to act as "All". Choosing
                // it clears the filter.
                FilterChips(
                    options = listOf<MuscleFilter?>(null) + MuscleFilter.entries,
                    selected = filter,
                    label = { it?.label ?: "All" },
                    onSelect = { filter = it },
                )

                // Equipment narrows the results; "Any" clears it.
                Spacer(Modifier.height(FitSpacing.s))
                // Same pattern as the muscle chips: null is the "Any" option and clears the
                // equipment refinement.
                SmallChips(
                    options = listOf<Equipment?>(null) + Equipment.entries,
                    selected = equipment,
                    label = { it?.label ?: "Any" },
                    onSelect = { equipment = it },
                )
                Spacer(Modifier.height(FitSpacing.s))
            }

            // weight(1f) gives the list all height left between the header column and the optional
            // bottom button, so only the list scrolls and the button stays pinned.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    horizontal = FitSpacing.screenSide,
                    vertical = FitSpacing.s,
                ),
            ) {
                // The Recent section uses the same row and tap logic as the results, so picking
                // from either place toggles the same entry in picked.
                if (recentShown.isNotEmpty()) {
                    item(key = "h_recent") { GroupHeader("Recent") }
                    items(recentShown, key = { "r_${it.id}" }) { ex ->
                        ExerciseRow(ex, ex.id in alreadyAdded, ex in picked) { tap(ex) }
                    }
                }

                // With no results, the empty state replaces the list. Its create action receives
                // the trimmed text and a copy of the current picks made by toList, so later
                // changes to the state list do not alter what was handed over.
                if (results.isEmpty()) {
                    item(key = "empty") {
                        EmptyState(
                            icon = Icons.Outlined.Search,
                            title = "No exercises found",
                            body = if (q.isEmpty()) "Try another filter." else "Nothing matches \"$q\".",
                            actionLabel = if (q.isEmpty()) "Create exercise" else "Create \"$q\"",
                            action = { onCreate(q, picked.toList()) },
                        )
                    }
                } else {
                    // Group by muscle only when there is no text search.
                    val groups = if (q.isEmpty()) results.groupBy { it.muscle }.toList()
                    else listOf(null to results)
                    // groupBy keeps the order in which each muscle first appears. For example,
                    // results [Bench(CHEST), Row(BACK), Fly(CHEST)] become CHEST: Bench, Fly and
                    // then BACK: Row. With text typed there is a single group with a null key, so
                    // no headers are emitted.
                    groups.forEach { (muscle, list) ->
                        if (muscle != null) item(key = "h_${muscle.name}") { GroupHeader(muscle.label) }
                        // Result keys use the "e_" prefix. An exercise also listed under Recent
                        // ("r_") therefore gets a distinct key, and LazyColumn keys stay unique.
                        items(list, key = { "e_${it.id}" }) { ex ->
                            ExerciseRow(ex, ex.id in alreadyAdded, ex in picked) { tap(ex) }
                        }
                    }
                    // Whenever results exist, the create link follows them, offering a custom
                    // exercise named after the trimmed query.
                    item(key = "create") {
                        TextLink(
                            if (q.isEmpty()) "+ Create exercise" else "+ Create \"$q\"",
                            { onCreate(q, picked.toList()) },
                            modifier = Modifier.padding(vertical = FitSpacing.m),
                        )
                    }
                }
            }

            // The button appears only in multi mode with at least one pick. Its label pluralises,
            // for example "Add 1 exercise" versus "Add 3 exercises", and onDone gets a copy of the
            // list.
            if (multiSelect && picked.isNotEmpty()) {
                Box(Modifier.fillMaxWidth().padding(horizontal = FitSpacing.screenSide, vertical = FitSpacing.m)) {
                    // The picks are only handed to onDone here; nothing in this dialog clears
                    // picked or dismisses itself afterwards.
                    PrimaryButton(
                        text = if (picked.size == 1) "Add 1 exercise" else "Add ${picked.size} exercises",
                        onClick = { onDone(picked.toList()) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** A compact, secondary-weight chip row for the equipment refinement. */
@Composable
private fun <T> SmallChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // FlowRow wraps the chips onto further lines when they do not fit one row. Selection is
    // decided by equality with the selected value, so the null option is selected when no value is
    // set.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.xs),
    ) {
        // Each option is a styled Text rather than a button. Tab role and selected semantics let
        // accessibility services announce the chips as selectable tabs.
        options.forEach { option ->
            val isSelected = option == selected
            // padding comes after clickable in the modifier chain, so the touch target includes
            // the padded area and not just the caption text.
            Text(
                text = label(option),
                style = FitType.caption,
                color = if (isSelected) FitOnAccent else FitTextSecondary,
                modifier = Modifier
                    .clip(FitShapes.pill)
                    .background(if (isSelected) FitAccent else FitSurface)
                    .clickable(role = Role.Tab, onClick = { onSelect(option) })
                    .semantics { this.selected = isSelected }
                    .padding(horizontal = FitSpacing.m, vertical = FitSpacing.xs + 2.dp),
            )
        }
    }
}

/**
 * One exercise row: icon tile, name and caption, a "Custom" tag for the user's own
 * exercises, then "Added", a check mark, or an empty circle.
 */
@Composable
private fun ExerciseRow(
    exercise: Exercise,
    added: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // An added row is not clickable at all. Otherwise the row reports Checkbox role, with selected
    // semantics mirroring the check mark.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .clickable(enabled = !added, role = Role.Checkbox, onClick = onClick)
            .semantics { selected = checked }
            .padding(horizontal = FitSpacing.xs, vertical = FitSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and tint both come from the exercise muscle's filter group, so every exercise
        // in a group shares the same tile.
        IconTile(icon = muscleIcon(exercise.muscle.filter), tint = muscleTint(exercise.muscle.filter))
        Spacer(Modifier.width(FitSpacing.m))
        Column(Modifier.weight(1f)) {
            // Long names wrap to two lines and are then ellipsised. Added exercises are dimmed to
            // the secondary text colour.
            Text(
                text = exercise.name,
                style = FitType.body,
                color = if (added) FitTextSecondary else FitTextPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(text = exercise.caption, style = FitType.caption, color = FitTextSecondary)
        }
        // The Custom pill sits between the text column and the trailing mark, followed by a small
        // gap.
        if (exercise.isCustom) {
            StatusPill(text = "Custom", tone = StatusTone.INFO)
            Spacer(Modifier.width(FitSpacing.s))
        }
        when {
            // "Added" takes precedence over the check mark, so an already added exercise never
            // shows as picked even if it is in the list.
            added -> Text(text = "Added", style = FitType.label, color = FitTextSecondary)
            // A filled accent circle with a check shows that the row is in picked.
            checked -> Box(
                Modifier.size(24.dp).clip(CircleShape).background(FitAccent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "Selected",
                    tint = FitOnAccent,
                    modifier = Modifier.size(16.dp),
                )
            }
            else -> Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(FitSurface)
                    // Empty mark: a faint circle inset 1dp inside the surface circle.
                    .then(Modifier.padding(1.dp).clip(CircleShape).background(FitBorder.copy(alpha = 0.4f))),
            )
        }
    }
}

/**
 * Section title used for both the Recent header and the muscle group headers.
 */
@Composable
private fun GroupHeader(text: String) {
    Text(
        text,
        style = FitType.h3,
        color = FitTextPrimary,
        modifier = Modifier.padding(top = FitSpacing.m, bottom = FitSpacing.s),
    )
}

/**
 * Create-or-edit sheet for your own exercises.
 *
 * Validation runs as you type but stays quiet until the field has been touched. A
 * built-in duplicate offers a link to use that exercise instead.
 *
 * @param editing the exercise being edited, or null when creating a new one.
 * @param atLimit true when no more exercises of your own can be made (disables Save
 *   when creating).
 * @param usedInWorkouts how many past workouts use the exercise being edited; shown
 *   when its tracking changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseEditorSheet(
    editing: Exercise?,
    initialName: String,
    validate: (String) -> ExerciseNameProblem?,
    usedInWorkouts: Int,
    atLimit: Boolean,
    onSave: (name: String, muscle: Muscle, equipment: Equipment, tracking: Tracking) -> Unit,
    onUseBuiltIn: ((Exercise) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // When creating, the name is ExerciseNames.clean of the typed text with its first character
    // upper-cased. If clean returns "zottman curl", the field starts as "Zottman curl".
    var name by remember { mutableStateOf(editing?.name ?: initialName.let(ExerciseNames::clean).replaceFirstChar { it.uppercaseChar() }) }
    // A new exercise's muscle is guessed from the typed name by ExerciseBackfill.guessMuscle. An
    // edited exercise keeps its own muscle.
    var muscle by remember { mutableStateOf(editing?.muscle ?: ExerciseBackfill.guessMuscle(initialName)) }
    // New exercises default to OTHER equipment and weight-and-reps tracking.
    var equipment by remember { mutableStateOf(editing?.equipment ?: Equipment.OTHER) }
    var tracking by remember { mutableStateOf(editing?.tracking ?: Tracking.WEIGHT_REPS) }
    // Starts as touched when a name was passed in or an exercise is being edited, so a problem
    // shows at once. A blank new sheet stays quiet until the first keystroke.
    var touched by remember { mutableStateOf(initialName.isNotBlank() || editing != null) }

    // The name is validated on every recomposition against the field text as typed. Save passes
    // ExerciseNames.clean(name) to onSave.
    val problem = validate(name)
    // The limit blocks only creation; editing an existing exercise stays allowed at the limit.
    val limitReached = atLimit && editing == null

    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = FitBackground,
    ) {
        // The content scrolls so the whole form stays reachable when the keyboard's inset padding
        // shrinks the visible area.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            Text(if (editing == null) "New exercise" else "Edit exercise", style = FitType.h2, color = FitTextPrimary)
            // The message is shown only when creating at the limit, and Save stays disabled in
            // that case.
            if (limitReached) {
                Text(
                    "You have 200 exercises of your own, the most there can be. " +
                        "Delete one in My exercises to make another.",
                    style = FitType.body,
                    color = FitError,
                )
            }

            Column {
                // Input is capped at 45 characters, and any edit marks the field as touched.
                FitTextField(
                    value = name,
                    onValueChange = { name = it.take(45); touched = true },
                    label = "Name",
                    placeholder = "e.g. Zottman curl",
                    isError = touched && problem != null,
                )
                // The problem text appears only once the field is touched. A BuiltIn problem adds
                // a link to use that catalog exercise, but only if onUseBuiltIn was supplied.
                if (touched && problem != null) {
                    Spacer(Modifier.height(FitSpacing.xs))
                    Text(problem.message, style = FitType.caption, color = FitError)
                    if (problem is ExerciseNameProblem.BuiltIn && onUseBuiltIn != null) {
                        TextLink("Use ${problem.exercise.name}", { onUseBuiltIn(problem.exercise) })
                    }
                }
            }

            Text("Muscle group", style = FitType.label, color = FitTextSecondary)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
            ) {
                // Every Muscle value is offered, and exactly one chip is selected at a time.
                Muscle.entries.forEach { m -> FitChip(m.label, selected = m == muscle, onClick = { muscle = m }) }
            }

            Text("Equipment", style = FitType.label, color = FitTextSecondary)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
            ) {
                // Same single-choice pattern as the muscle chips, over every Equipment value.
                Equipment.entries.forEach { e ->
                    FitChip(e.label, selected = e == equipment, onClick = { equipment = e })
                }
            }

            Text("Tracked by", style = FitType.label, color = FitTextSecondary)
            // Switching tabs only changes local state; nothing is saved until Save is pressed.
            SegmentedTabs(Tracking.entries, tracking, { it.label }, { tracking = it })
            // The example text of the chosen tracking is shown with its first character
            // upper-cased.
            Text(
                tracking.example.replaceFirstChar { it.uppercaseChar() },
                style = FitType.caption,
                color = FitTextSecondary,
            )

            // Changing how a used exercise is tracked leaves its past sets as they were.
            if (editing != null && tracking != editing.tracking && usedInWorkouts > 0) {
                // The count is pluralised: 1 reads "1 past workout uses" and 3 reads "3 past
                // workouts use". The warning disappears again if tracking is switched back.
                Text(
                    "${if (usedInWorkouts == 1) "1 past workout uses" else "$usedInWorkouts past workouts use"} " +
                        "this exercise. Their sets keep their old values.",
                    style = FitType.caption,
                    color = FitWarning,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
                // Cancel only calls onDismiss and discards every field change.
                SecondaryButton("Cancel", onDismiss, Modifier.weight(1f))
                // Save is enabled only with no name problem and no reached limit. It calls onSave
                // and nothing else; this sheet never calls onDismiss after it.
                PrimaryButton(
                    "Save",
                    { onSave(ExerciseNames.clean(name), muscle, equipment, tracking) },
                    modifier = Modifier.weight(1f),
                    enabled = problem == null && !limitReached,
                )
            }
        }
    }
}
