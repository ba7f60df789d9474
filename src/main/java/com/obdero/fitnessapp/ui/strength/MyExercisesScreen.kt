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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.obdero.fitnessapp.workout.Exercise
import kotlinx.coroutines.launch

/**
 * Example: 0 gives "Not used yet", 1 gives "Used in 1 workout" and 4 gives "Used in 4 workouts".
 */
private fun workoutsText(n: Int): String = when (n) {
    0 -> "Not used yet"
    1 -> "Used in 1 workout"
    else -> "Used in $n workouts"
}

@Composable
fun MyExercisesScreen(viewModel: MyExercisesViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val repository = viewModel.repository

    var creating by remember { mutableStateOf(false) }
    var atLimit by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Exercise?>(null) }
    var deleting by remember { mutableStateOf<Exercise?>(null) }
    var showArchived by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.S),
    ) {
        item(key = "top") {
            TopBar(title = "My exercises", onBack = onBack, actions = {
                HeaderIconButton(Icons.Filled.Add, "New exercise", {
                    // The sheet opens at once, while the limit check runs in the background. Until
                    // it finishes, atLimit keeps its last value, which is false on the first open.
                    scope.launch { checkAtLimit(repository) { atLimit = it } }
                    creating = true
                })
            })
        }

        // This waits for loaded so the empty state doesn't flash before data arrives. It also
        // counts archived items, so a user who has only archived exercises sees the Archived
        // section instead.
        if (state.loaded && state.active.isEmpty() && state.archived.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    icon = Icons.Outlined.FitnessCenter,
                    title = "No exercises of your own yet",
                    body = "Make one for anything the built-in list doesn't have.",
                    actionLabel = "Create exercise",
                    action = {
                        scope.launch { checkAtLimit(repository) { atLimit = it } }
                        creating = true
                    },
                )
            }
        }

        items(state.active, key = { it.id }) { ex ->
            CustomExerciseRow(
                exercise = ex,
                subtitle = workoutsText(state.usage[ex.id] ?: 0),
                onClick = { editing = ex },
                menu = listOf("Edit" to { editing = ex }, "Delete" to { deleting = ex }),
            )
        }

        if (state.archived.isNotEmpty()) {
            item(key = "archived_header") {
                SectionHeader(
                    title = "Archived",
                    trailing = state.archived.size.toString(),
                    actionLabel = if (showArchived) "Hide" else "Show",
                    onAction = { showArchived = !showArchived },
                )
            }
            // Archived rows are composed only while the section is expanded, but the header always
            // shows the full count.
            if (showArchived) {
                // Prefixed keys keep archived rows distinct from active ones.
                items(state.archived, key = { "a_${it.id}" }) { ex ->
                    CustomExerciseRow(
                        exercise = ex,
                        subtitle = workoutsText(state.usage[ex.id] ?: 0) + " · archived",
                        onClick = { viewModel.unarchive(ex.id) },
                        menu = listOf("Restore" to { viewModel.unarchive(ex.id) }),
                    )
                }
            }
        }
    }

    if (creating) {
        ExerciseEditorSheet(
            editing = null, initialName = "",
            validate = { repository.validateName(state.catalog, it) },
            usedInWorkouts = 0, atLimit = atLimit,
            onSave = { name, m, e, logging ->
                scope.launch {
                    // The sheet stays open until runCreateExercise invokes this callback.
                    runCreateExercise(repository, name, m, e, logging) {
                        creating = false
                    }
                }
            },
            onArchive = null,
            onDismiss = { creating = false },
        )
    }

    editing?.let { ex ->
        val used = state.usage[ex.id] ?: 0
        ExerciseEditorSheet(
            editing = ex, initialName = ex.name,
            validate = { repository.validateName(state.catalog, it, exceptId = ex.id) },
            usedInWorkouts = used, atLimit = false,
            onSave = { name, m, e, logging ->
                scope.launch {
                    // As with creating, the sheet closes only when runUpdateExercise invokes the
                    // callback.
                    runUpdateExercise(repository, ex, name, m, e, logging) {
                        editing = null
                    }
                }
            },
            onArchive = null,
            onDismiss = { editing = null },
        )
    }

    deleting?.let { ex ->
        val used = state.usage[ex.id] ?: 0
        ConfirmDialog(
            title = "Delete ${ex.name}?",
            message = if (used > 0) {
                // Example: used = 1 gives "Your past workout keeps it." and used = 3 gives "Your 3
                // past workouts keep it."
                val word = if (used == 1) "past workout keeps" else "$used past workouts keep"
                "It leaves your list. Your $word it."
            } else {
                "It's removed from your exercises."
            },
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = {
                deleting = null
                scope.launch { runDeleteExercise(repository, ex, snackbar) }
            },
            onDismiss = { deleting = null },
        )
    }
}

@Composable
private fun CustomExerciseRow(
    exercise: Exercise,
    subtitle: String,
    onClick: () -> Unit,
    menu: List<Pair<String, () -> Unit>>,
) {
    // Each row keeps its own menu-open flag, tied to that row's item key.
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
