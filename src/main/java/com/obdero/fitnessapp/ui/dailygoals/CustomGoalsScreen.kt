/*
 * Shows the custom goals from DailyGoalsViewModel's state as a scrolling list, with a
 * completed-count summary, an edit-mode toggle and dialogs to add, edit and delete goals. Four
 * remembered local values pick which mode or dialog is active. Rows and buttons only set these
 * values through callbacks. The dialogs then call the view model's add, update and delete methods.
 * Editing a goal also reads whether edits apply today and may show a snackbar after saving.
 */
package com.obdero.fitnessapp.ui.dailygoals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.InfoStrip
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary

import kotlinx.coroutines.launch

@Composable
fun CustomGoalsScreen(
    viewModel: DailyGoalsViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes this screen each time the view model's state flow emits, so
    // counts, rows and dialogs follow the latest items.
    val uiState by viewModel.uiState.collectAsState()
    // When true, rows open the edit dialog on tap and show edit and delete buttons instead of
    // toggling completion.
    var editMode by remember { mutableStateOf(false) }
    // Goal being edited; null while the edit dialog is closed.
    var dialogGoal by remember { mutableStateOf<DailyGoal?>(null) }
    // showAdd opens the add dialog. pendingDelete holds the goal awaiting confirmation, and null
    // means no confirm dialog is shown.
    var showAdd by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<DailyGoal?>(null) }

    val customItems = uiState.customItems
    // For three custom items with two marked complete, the summary card reads "2 of 3".
    val completedCustom = customItems.count { it.isComplete }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            TopBar(
                title = "Today's Goals",
                navigationIcon = { HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) },
                actions = {
                    HeaderIconButton(Icons.Default.Add, "Add a custom goal", { showAdd = true })
                },
            )
        }

        item {
            FitCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "$completedCustom of ${uiState.customItems.size}",
                            style = MaterialTheme.typography.headlineSmall,
                            color = FitTextPrimary,
                        )
                        Text(
                            "custom goals completed",
                            style = MaterialTheme.typography.bodySmall,
                            color = FitTextSecondary,
                        )
                    }
                    Icon(Icons.Outlined.Flag, null, tint = FitAccent)
                }
            }
        }

        item {
            SectionHeader(
                title = "Today",
                actionLabel = when {
                    // With no items the header shows no action label, so there is no edit toggle
                    // to offer.
                    uiState.customItems.isEmpty() -> null
                    editMode -> "Done"
                    else -> "Edit goals"
                },
                onAction = { editMode = !editMode },
            )
        }

        // The empty message waits until loading ends, so it does not appear while the first items
        // are still being fetched.
        if (!uiState.loading && uiState.customItems.isEmpty()) {
            item { NoCustomGoalsMessage() }
        }

        // Keying rows by goal id keeps each row's composition tied to its goal when items are
        // added, removed or reordered.
        items(customItems, key = { it.goal.id }) { item ->
            CustomGoalRow(
                item = item,
                viewModel = viewModel,
                uiState = uiState,
                editMode = editMode,
                onEdit = { dialogGoal = it },
                onDelete = { pendingDelete = it },
            )
        }

        item {
            Spacer(Modifier.height(6.dp))
            PrimaryButton(
                text = "Add a custom goal",
                onClick = { showAdd = true },
                icon = Icons.Default.Add,
            )
        }
        item { BottomSpacer() }
    }

    // The add dialog starts blank: no existing goal, no current target, and applyToday false.
    if (showAdd) {
        CustomGoalDialog(
            existing = null,
            currentTarget = null,
            applyToday = false,
            onDismiss = { showAdd = false },
            onConfirm = { title, description, type, target ->
                viewModel.addCustomGoal(title, description, type, target)
            },
        )
    }

    dialogGoal?.let { goal ->
        val pendingTarget = uiState.customItems.find { it.goal.id == goal.id }?.pendingTarget
        // These are collected only while the edit dialog is open, since they exist only inside
        // this let block.
        val applyToday by viewModel.editsApplyToday.collectAsState()
        val snackbarHostState = LocalSnackbarHostState.current
        val scope = rememberCoroutineScope()
        CustomGoalDialog(
            existing = goal.copy(targetValue = pendingTarget ?: goal.targetValue),
            currentTarget = goal.targetValue,
            applyToday = applyToday,
            onDismiss = { dialogGoal = null },
            onConfirm = { title, description, _, target ->
                viewModel.updateCustomGoal(goal.id, title, description, target)
                if (!applyToday && goal.type != "custom" && target != goal.targetValue) {
                    scope.launch {
                        showFixedTargetMessage(snackbarHostState, goal, target)
                    }
                }
            },
        )
    }

    // Confirming calls deleteCustomGoal with the goal's id. pendingDelete is cleared only through
    // onDismiss.
    pendingDelete?.let { goal ->
        ConfirmDialog(
            title = "Delete goal?",
            message = "\"${goal.title}\" and its completion history will be removed.",
            confirmLabel = "Delete",
            onConfirm = { viewModel.deleteCustomGoal(goal.id) },
            onDismiss = { pendingDelete = null },
            destructive = true,
        )
    }
}

/** Shown while the account has no custom goals. */
@Composable
private fun NoCustomGoalsMessage() {
    InfoStrip("No custom goals yet. Add one to track what matters to you.", Icons.Outlined.Flag)
}

/**
 * One custom goal: a checklist goal is ticked or unticked with a tap; in edit mode every goal offers
 * edit and delete.
 */
@Composable
private fun CustomGoalRow(
    item: GoalUiItem,
    viewModel: DailyGoalsViewModel,
    uiState: DailyGoalsUiState,
    editMode: Boolean,
    onEdit: (DailyGoal) -> Unit,
    onDelete: (DailyGoal) -> Unit,
) {
    // Tap behaviour is chosen in order. Edit mode always wins. Otherwise only a checklist goal
    // viewed on today's date toggles its completion, flipping isComplete. Every other case passes
    // null, so the card has no tap action.
    val goal = item.goal
    GoalCard(
        item = item,
        onClick = when {
            editMode -> ({ onEdit(goal) })
            goal.type == "custom" && uiState.isToday -> ({ viewModel.setChecklistDone(goal.id, !item.isComplete) })
            else -> null
        },
        trailing = if (editMode) {
            {
                Row {
                    HeaderIconButton(Icons.Outlined.Edit, "Edit goal", { onEdit(goal) })
                    HeaderIconButton(Icons.Outlined.Delete, "Delete goal", { onDelete(goal) })
                }
            }
        } else {
            null
        },
    )
}

/** Room below the last item, clear of the bottom bar. */
@Composable
private fun BottomSpacer() {
    // The 80dp gap keeps the last item from being covered by the bottom bar.
    Spacer(Modifier.height(80.dp))
}
