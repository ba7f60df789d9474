/*
 * Renders one selected day of goal tracking from the view model's state. It shows three rings for
 * steps, calories and water, today-only water quick-add buttons, streak status, the fixed goal
 * rows, the latest session and a link to custom goals. The screen reads `uiState` as Compose state
 * and sends user actions back through view-model calls such as `selectDay`, `logWater`,
 * `setWaterGoal`, `updateFixedTarget` and `cancelPendingChange`. Local flags open the date picker,
 * water and target dialogs, which are drawn after the list. `GoalCard` draws one goal row, and the
 * suspend helpers at the end show snackbars saying a new target starts tomorrow.
 */
package com.obdero.fitnessapp.ui.dailygoals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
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
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.goal.GoalTitles
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.ui.components.RingStat
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.InfoStrip
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.PillButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.home.activityIcon
import com.obdero.fitnessapp.ui.home.activityTint
import com.obdero.fitnessapp.ui.home.goalIcon
import com.obdero.fitnessapp.ui.home.goalTint
import com.obdero.fitnessapp.ui.home.WaterGoalDialog
import com.obdero.fitnessapp.ui.levels.LocalLevelRepository
import com.obdero.fitnessapp.ui.profile.localMidnightToUtc
import com.obdero.fitnessapp.ui.profile.utcToLocalMidnight
import com.obdero.fitnessapp.ui.stats.SharingOffSnackbar
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Daily Goals: a calm daily cockpit over fixed targets, custom goals, water and a
 * recent-session preview.
 */
@Composable
fun DailyGoalsScreen(
    viewModel: DailyGoalsViewModel,
    onBack: (() -> Unit)?,
    onCustomGoalsClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onSessionClick: (String, Long) -> Unit,
    onShareToday: () -> Unit
) {
    // Every read of `state` below, including inside click lambdas, goes through this delegate, so
    // the screen recomposes whenever the view model emits a new UI state.
    val state by viewModel.uiState.collectAsState()
    // Today's XP awarded per key, so each row shows the reward for what it contributed.
    val levelRepo = LocalLevelRepository.current
    // Keyed on the repository and `dayStart`, so picking another day builds a fresh flow for that
    // day. With no level repository provided, an empty flow makes every row show no XP.
    val dayXp by remember(levelRepo, state.dayStart) {
        levelRepo?.observeDay(StepDates.of(state.dayStart)) ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // Unit system and the sharing switch both come from the app settings composition local, so
    // changing settings recomposes this screen.
    val units = LocalAppSettings.current.unitSystem
    val canShare = LocalAppSettings.current.shareActivityData
    // Snackbars from the water, goal and sharing actions all go through this shared host, so only
    // one is visible at a time.
    val snackbar = LocalSnackbarHostState.current
    // Snackbar coroutines launched here belong to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // These dialog flags use plain `remember`, so an open dialog does not survive the activity
    // being recreated.
    var showDatePicker by remember { mutableStateOf(false) }
    var showCustomWaterDialog by remember { mutableStateOf(false) }
    var showWaterGoalDialog by remember { mutableStateOf(false) }
    // A non-null value means the target edit dialog is open for that goal; dismissing it sets the
    // value back to null.
    var editTarget by remember { mutableStateOf<DailyGoal?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m)
    ) {
        // A past day puts its short date in the title so it is clear the figures are not today's.
        item {
            TopBar(
                title = if (state.isToday) "Today's Goals"
                        else "Goals · ${FitDates.short(state.dayStart)}",
                navigationIcon = onBack?.let {
                    { HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", it) }
                },
                actions = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Sharing is offered only for today. When the sharing setting is off, the
                        // button shows the sharing-off snackbar instead of calling `onShareToday`.
                        if (state.isToday) {
                            HeaderIconButton(
                                Icons.Outlined.Share,
                                "Share today",
                                { if (canShare) onShareToday() else scope.launch { SharingOffSnackbar(snackbar).show() } }
                            )
                        }
                        // The calendar button is highlighted while a past day is shown, signalling
                        // that the screen is not on today.
                        HeaderIconButton(
                            Icons.Outlined.CalendarMonth,
                            "Pick a day",
                            { showDatePicker = true },
                            highlighted = !state.isToday
                        )
                    }
                }
            )
        }
        if (!state.isToday) {
            // Passes the current instant rather than a local midnight, unlike the date picker,
            // which converts its selection first.
            item { FitChip("Back to today", true, { viewModel.selectDay(System.currentTimeMillis()) }) }
        }
        item {
            FitCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = FitSpacing.s, vertical = FitSpacing.xl)
            ) {
                // Each ring's fill is the recorded value divided by that metric's goal, converted
                // to Float for the ring.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    RingStat(
                        "Steps",
                        Units.count(state.steps),
                        (state.steps / state.stepsGoal).toFloat(),
                        fitAccent,
                        size = 78.dp
                    )
                    RingStat(
                        "Calories",
                        Units.calories(state.calories),
                        (state.calories / state.caloriesGoal).toFloat(),
                        fitWarning,
                        size = 78.dp
                    )
                    // Water of 1000 ml or more is shown in litres to one decimal, for example 1500
                    // becomes "1.5L", while 750 stays a plain count. A zero water goal gives an
                    // empty ring instead of dividing by zero.
                    RingStat(
                        "Water",
                        if (state.waterMl >= 1000) Units.decimal(state.waterMl / 1000.0, 1) + "L"
                        else Units.count(state.waterMl),
                        if (state.waterGoalMl > 0) state.waterMl.toFloat() / state.waterGoalMl else 0f,
                        fitInfo,
                        size = 78.dp
                    )
                }
            }
        }
        // Water quick-add appears only on today, so past days cannot be logged from here.
        if (state.isToday) {
            item {
                SectionHeader(
                    "Quick add water",
                    actionLabel = "Daily target · ${Units.waterTarget(state.waterGoalMl)}",
                    onAction = { showWaterGoalDialog = true }
                )
                // A pending change exists only when today's water goal is locked and the stored
                // setting differs from today's base, for example base 2000 ml with a setting of
                // 2500 ml waiting for tomorrow.
                val pendingWater = state.water?.takeIf { it.lockedToday && it.settingMl != it.baseMl }
                pendingWater?.let {
                    Row(
                        modifier = Modifier.padding(bottom = FitSpacing.s),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            GoalTitles.fromTomorrow("${Units.count(it.settingMl)} ml"),
                            color = fitInfo,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.width(FitSpacing.s))
                        TextLink(
                            "Undo",
                            {
                                // Undo sets the goal back to today's base amount. It passes the
                                // confirmed-suggestion flag as true only when the suggestion's
                                // base equals that base amount.
                                viewModel.setWaterGoal(
                                    it.baseMl,
                                    it.suggestion?.baseMl == it.baseMl
                                )
                            }
                        )
                    }
                }
                // Both fixed buttons and the custom dialog go through `logWater`, so every entry
                // gets the same undo snackbar.
                Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
                    PillButton(
                        "+250ml",
                        { logWater(viewModel, scope, snackbar, 250) }
                    )
                    PillButton(
                        "+500ml",
                        { logWater(viewModel, scope, snackbar, 500) },
                        primary = true
                    )
                    PillButton("Custom", { showCustomWaterDialog = true })
                }
            }
        }
        item {
            FitCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Icons.Outlined.LocalFireDepartment, fitAccent)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (state.currentStreak > 0) "${state.currentStreak}-day streak" else "No streak yet",
                            style = MaterialTheme.typography.titleSmall,
                            color = fitTextPrimary
                        )
                        // The qualified case is checked first. Today then shows the view model's
                        // missing-requirement text, or the general streak rules when that text is
                        // null, and any other past day shows that it did not count.
                        Text(
                            when {
                                state.streakQualified -> "This day counts toward your streak"
                                state.isToday -> state.streakMissing
                                    ?: "Reach your step goal each day to keep your streak. Sundays are optional. Missed a day? A saver covers it automatically."
                                else -> "This day didn't count toward your streak"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (state.streakQualified) fitSuccess else fitTextSecondary
                        )
                    }
                }
            }
        }
        item { SectionHeader("Your Goals") }
        // Keys are prefixed with "fixed_" so they stay distinct from other keyed rows. A duplicate
        // key in a `LazyColumn` makes Compose throw.
        items(
            state.fixedItems,
            key = { "fixed_${it.goal.id}" }
        ) { item ->
            val goal = item.goal
            // When a target change is pending, the hint reads "Edit tomorrow" and an undo link
            // cancels that change. Custom goals get no XP value, so they never show an XP badge.
            GoalCard(
                item = item,
                onClick = { editTarget = goal },
                trailingHint = if (item.pendingTarget != null) "Edit tomorrow" else "Edit today",
                onCancelPending = if (item.pendingTarget != null) {
                    { viewModel.cancelPendingChange(goal.id) }
                } else {
                    null
                },
                xp = if (goal.type != "custom") GoalContribution.forGoal(goal, item.progress, dayXp) else null
            )
        }
        item { SectionHeader("Recent activity", actionLabel = "View history", onAction = onHistoryClick) }
        item {
            // A null latest session shows a placeholder strip instead of a row.
            val session = state.latestSession
            if (session == null) {
                InfoStrip("No sessions logged yet", Icons.Outlined.Checklist)
            } else {
                // A blank session name falls back to a name built from the session type and
                // activity kind.
                ListRow(
                    icon = activityIcon(session.type),
                    iconTint = activityTint(session.type),
                    title = session.name.ifBlank { ActivityNames.of(session.type, session.activityKind) },
                    subtitle = if (session.type == "workout") {
                        // Workouts show only the long date. Other sessions show date, clock
                        // duration and distance in the user's unit system, plus a trailing step
                        // count.
                        FitDates.long(session.date)
                    } else {
                        "${FitDates.short(session.date)} · ${Units.durationClock(session.durationSec)} · ${Units.distance(session.distanceMeters, units)}"
                    },
                    onClick = { onSessionClick(session.type, session.id) },
                    trailing = {
                        if (session.type != "workout") {
                            Text(
                                "${Units.steps(session.steps)} steps",
                                style = MaterialTheme.typography.labelMedium,
                                color = fitSuccess
                            )
                        }
                    }
                )
            }
        }
        if (state.isToday) {
            // The hint strip appears only on today.
            item { InfoStrip(state.hint, Icons.Outlined.WaterDrop, tint = fitInfo) }
        }
        item {
            // Counts finished custom goals for the subtitle; for example, 2 done out of 5 reads "2
            // of 5 completed", and an empty list invites the user to create goals instead.
            val done = state.customItems.count { it.isComplete }
            ListRow(
                icon = Icons.Outlined.Checklist,
                iconTint = fitAccent,
                title = "View custom goals",
                subtitle = if (state.customItems.isEmpty()) {
                    "Create your own daily targets"
                } else {
                    "$done of ${state.customItems.size} completed"
                },
                onClick = onCustomGoalsClick
            )
        }
    }

    if (showDatePicker) {
        // Computed each time the dialog recomposes and captured by `isSelectableDate`, so days
        // whose local midnight falls after today's start cannot be picked.
        val todayStart = GoalDateUtils.startOfDay()
        // The date picker works in UTC midnights while the state holds local midnights. The
        // initial selection is therefore converted to UTC here, and the chosen date is converted
        // back on Apply.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = state.dayStart.localMidnightToUtc(),
            selectableDates = object : SelectableDates {
                // Disable future days.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis.utcToLocalMidnight() <= todayStart
            }
        )
        // Apply with no selection only closes the dialog. Otherwise it switches the day to the
        // local midnight of the chosen date.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { viewModel.selectDay(it.utcToLocalMidnight()) }
                    showDatePicker = false
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } }
        ) {
            DatePicker(pickerState)
        }
    }

    // The entered amount is truncated to Int, so 250.9 becomes 250. Amounts outside 1..5000 ml are
    // dropped without logging anything.
    if (showCustomWaterDialog) {
        NumberDialog(
            title = "Log water",
            fieldLabel = "Amount",
            unitLabel = "ml",
            existing = "",
            onDismiss = { showCustomWaterDialog = false },
            onSave = { value ->
                val ml = value.toInt()
                if (ml in 1..5000) logWater(viewModel, scope, snackbar, ml)
            }
        )
    }

    // The dialog starts from today's base water amount, or from the state's water goal when there
    // is no water record.
    if (showWaterGoalDialog) {
        val water = state.water
        WaterGoalDialog(
            water?.baseMl ?: state.waterGoalMl,
            water,
            null,
            { showWaterGoalDialog = false },
            { ml, _, confirmedSuggestion ->
                showWaterGoalDialog = false
                // The second callback argument is ignored. The dialog closes before the new goal
                // is sent to the view model.
                viewModel.setWaterGoal(ml, confirmedSuggestion)
                val pendingWater = state.water
                // Reads `state.water` again to decide whether to warn the user. When today is
                // locked and the new amount differs from today's base, the snackbar says the
                // amount starts tomorrow, for example base 2000 ml and new 2500 ml.
                if (pendingWater?.lockedToday == true && ml != pendingWater.baseMl) {
                    scope.launch { showWaterGoalLockedMessage(snackbar, ml) }
                }
            }
        )
    }
    editTarget?.let { goal ->
        val editsApplyToday by viewModel.editsApplyToday.collectAsState()
        // The field is prefilled with the pending target when there is one, otherwise with the
        // current target, with decimals truncated for display.
        val pendingTarget = state.fixedItems.firstOrNull { it.goal.id == goal.id }?.pendingTarget
        NumberDialog(
            title = if (goal.type == "steps") "Daily steps target" else "Daily calories target",
            fieldLabel = "Target",
            unitLabel = if (goal.type == "steps") "steps" else "kcal",
            existing = (pendingTarget ?: goal.targetValue).toInt().toString(),
            onDismiss = { editTarget = null },
            onSave = { value ->
                if (value > 0) {
                    // Zero or negative values are ignored. The snackbar appears only when edits do
                    // not apply today and the value actually differs from today's target.
                    viewModel.updateFixedTarget(goal.id, value)
                    if (!editsApplyToday && value != goal.targetValue) {
                        scope.launch { showFixedTargetMessage(snackbar, goal, value) }
                    }
                }
            },
            hint = { value ->
                GoalTitles.tomorrowNote(
                    todayLabel = GoalProgress.targetLabel(goal, goal.targetValue),
                    todayTarget = goal.targetValue,
                    newTarget = value,
                    appliesToday = editsApplyToday
                )
            }
        )
    }
}

/**
 * Logs the amount through the view model, then offers an Undo snackbar that reverts the most
 * recent water entry.
 */
private fun logWater(
    viewModel: DailyGoalsViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    ml: Int
) {
    viewModel.logWater(ml)
    scope.launch {
        // Dismisses any snackbar already showing, so rapid taps replace each other instead of
        // queueing. A dismissed earlier snackbar returns a non-action result, so its Undo is lost.
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar("Logged ${ml}ml of water", actionLabel = "Undo", withDismissAction = true)
        // Only a tap on Undo reverts the entry; a timeout or the dismiss icon keeps it.
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.undoLastWater()
        }
    }
}

/** A single goal row: icon, title + progress, and (for fixed goals) a bar. */
@Composable
fun GoalCard(
    item: GoalUiItem,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailingHint: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    onCancelPending: (() -> Unit)? = null,
    /** XP awarded today for this row's contribution; null when not eligible. */
    xp: Int? = null
) {
    val goal = item.goal
    FitCard(modifier = modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A completed goal switches its icon tint to the success colour; otherwise the tint
            // follows the goal type.
            IconTile(
                icon = goalIcon(goal.type),
                tint = if (item.isComplete) fitSuccess else goalTint(goal.type)
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(GoalTitles.display(goal), style = MaterialTheme.typography.titleSmall, color = fitTextPrimary)
                // Custom goals show their description, or a done or tap prompt when it is blank.
                // Fixed goals show a label built from their progress.
                val progressText = if (goal.type == "custom") {
                    if (goal.description.isNotBlank()) goal.description
                    else if (item.isComplete) "Done today" else "Tap to mark done"
                } else {
                    GoalProgress.progressLabel(goal, item.progress)
                }
                Text(progressText, style = MaterialTheme.typography.bodySmall, color = fitTextSecondary)
                // The pending target line is shown only when a change is scheduled. Its Undo link
                // appears only when the caller passes `onCancelPending`.
                item.pendingTarget?.let { newTarget ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            GoalTitles.fromTomorrow(GoalProgress.targetLabel(goal, newTarget)),
                            style = MaterialTheme.typography.bodySmall,
                            color = fitInfo
                        )
                        onCancelPending?.let {
                            Spacer(Modifier.width(FitSpacing.s))
                            TextLink("Undo", it)
                        }
                    }
                }
            }
            // An explicit trailing wins; a completed goal otherwise shows the achievement badge.
            if (trailing != null) {
                trailing()
            } else if (item.isComplete) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The XP label is shown only for a positive amount, so a null or zero value
                    // leaves just the check icon.
                    xp?.takeIf { it > 0 }?.let {
                        Text("+$it XP", style = MaterialTheme.typography.labelMedium, color = fitAccent)
                        Spacer(Modifier.width(FitSpacing.xs))
                    }
                    Icon(Icons.Filled.CheckCircle, contentDescription = "Complete", tint = fitSuccess)
                }
            } else if (trailingHint != null) {
                // The hint link reuses the card's click action and does nothing when there is
                // none.
                TextLink(trailingHint, onClick ?: {})
            }
        }
        // Only fixed goals get a progress bar, filled from `item.fraction` and turning the success
        // colour once complete.
        if (goal.type != "custom") {
            Spacer(Modifier.height(10.dp))
            FitProgressBar(
                progress = item.fraction,
                color = if (item.isComplete) fitSuccess else goalTint(goal.type),
                height = 4.dp
            )
        }
    }
}

/** Says when a fixed goal's new target starts: tomorrow, today's target stays. */
internal suspend fun showFixedTargetMessage(snackbar: SnackbarHostState, goal: DailyGoal, target: Double) {
    // The label is built from the goal and the new target, then worded by
    // `GoalTitles.fromTomorrow` as starting tomorrow.
    snackbar.showSnackbar(GoalTitles.fromTomorrow(GoalProgress.targetLabel(goal, target)))
}

/** Says that a new water goal starts tomorrow, today's goal being locked. */
private suspend fun showWaterGoalLockedMessage(snackbar: SnackbarHostState, ml: Int) {
    // The amount is formatted as a water target and then worded as starting tomorrow.
    snackbar.showSnackbar(GoalTitles.fromTomorrow(Units.waterTarget(ml)))
}
