/*
 * Draws the dashboard's water row and the dialog that edits the daily water goal and glass size.
 * WaterRow shows progress and adds a glass on tap; a long press, or the matching accessibility
 * action, sets a local editing flag that mounts WaterGoalDialog. The dialog keeps its own draft
 * goal text and glass choice. It reports back through onSave, either with the typed goal or with
 * the suggested one, and WaterRow forwards that to onSaveSettings. WaterGoalState, when present,
 * supplies the base goal, the setting, the suggestion and whether today's goal is locked, which
 * decides if a change takes effect from tomorrow.
 */
package com.obdero.fitnessapp.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obdero.fitnessapp.goal.GoalTitles
import com.obdero.fitnessapp.hydration.WaterGoalState
import com.obdero.fitnessapp.ui.dailygoals.TomorrowNote
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.cardShape
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.readableOn
import com.obdero.fitnessapp.units.Units

import kotlinx.coroutines.launch

/**
 * Quick-add water for the dashboard: the round button adds a glass,
 * long-press on the row opens water settings.
 */

private val GLASS_SIZES = listOf(150, 200, 250, 300, 350, 500)

// A sane band for a daily goal: 500 ml to 10 L.
private val WATER_GOAL_RANGE = 500..10_000

/** Dashboard row showing today's water against the goal. */
@Composable
fun WaterRow(
    waterMl: Int,
    goalMl: Int,
    glassSizeMl: Int,
    onAddGlass: () -> Unit,
    onSaveSettings: (goalMl: Int, glassSizeMl: Int, useSuggestion: Boolean) -> Unit,
    water: WaterGoalState? = null,
) {
    // Only this flag connects the card's long press to the dialog. It is not saved across process
    // death, so a rotation keeps it but a restart closes the dialog.
    var editing by remember { mutableStateOf(false) }
    val haptic = rememberHapticClick()

    // The click handler is a no-op, so only a long press reacts. The semantics action gives
    // screen-reader users the same way into settings, because a long press is hard to reach for
    // them.
    FitCard(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .combinedClickable(
                onLongClickLabel = "Water settings",
                onLongClick = haptic { editing = true },
                onClick = {},
            )
            .semantics { customActions = listOf(CustomAccessibilityAction("Water settings") { editing = true; true }) },
        contentPadding = PaddingValues(FitSpacing.m),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon = Icons.Outlined.WaterDrop, tint = fitInfo)
            Spacer(Modifier.width(FitSpacing.m))
            Column(Modifier.weight(1f)) {
                Text(
                    "${Units.count(waterMl)} / ${Units.count(goalMl)} ml",
                    style = MaterialTheme.typography.titleSmall,
                    color = fitTextPrimary,
                )
                Spacer(Modifier.height(FitSpacing.s))
                // The goal is guarded so a zero goal shows an empty bar instead of dividing by
                // zero. For example, 1500 of 2000 ml gives 0.75. The value is not capped here, so
                // drinking past the goal passes a value above 1.
                FitProgressBar(
                    progress = if (goalMl > 0) waterMl.toFloat() / goalMl else 0f,
                    color = fitInfo,
                    height = 4.dp,
                )
                // The extra line only shows when a workout adds water. The !! below cannot fail,
                // because this condition is only true when water is non-null.
                if ((water?.workoutExtraMl ?: 0) > 0) {
                    Spacer(Modifier.height(FitSpacing.xs))
                    Text(
                        "+${Units.count(water!!.workoutExtraMl)} ml for today's workout",
                        style = FitType.caption,
                        color = fitTextSecondary,
                    )
                }
            }
            Spacer(Modifier.width(FitSpacing.m))
            // A 44 dp circle keeps the touch target near the usual minimum size. The click label
            // names the glass size so that TalkBack announces how much will be added.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(fitInfo)
                    .clickable(
                        onClickLabel = "Add a glass, ${glassSizeMl} ml",
                        onClick = haptic(onAddGlass),
                        role = Role.Button,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Add a glass ($glassSizeMl ml)",
                    tint = readableOn(fitInfo),
                )
            }
        }
    }

    // The snackbar host and the coroutine scope are read only while the dialog is open. The scope
    // lives as long as this branch stays composed.
    if (editing) {
        val snackbar = LocalSnackbarHostState.current
        val scope = rememberCoroutineScope()
        // The dialog gets the base goal when state exists, but it prefers water.settingMl for its
        // initial text, so the value passed here is used only when water is null.
        WaterGoalDialog(
            goalMl = water?.baseMl ?: goalMl,
            water = water,
            glassSizeMl = glassSizeMl,
            onDismiss = { editing = false },
            onSave = { newGoal, newGlass, useSuggestion ->
                editing = false
                onSaveSettings(newGoal, newGlass ?: glassSizeMl, useSuggestion)
                // A mid-day change to a locked goal applies from tomorrow.
                if (water != null && water.lockedToday && newGoal != water.baseMl) {
                    // showSnackbar suspends until it is dismissed, so it runs in a coroutine. The
                    // dialog has already closed by this point.
                    scope.launch { snackbar.showSnackbar(GoalTitles.fromTomorrow("${Units.count(newGoal)} ml")) }
                }
            },
        )
    }
}

/**
 * Sets both the water **goal** and the **glass size**. When a suggestion exists it
 * leads, one tap away.
 */
@Composable
fun WaterGoalDialog(
    goalMl: Int,
    water: WaterGoalState?,
    glassSizeMl: Int?,
    onDismiss: () -> Unit,
    onSave: (goalMl: Int, glassSizeMl: Int?, useSuggestion: Boolean) -> Unit,
) {
    // The draft starts from the stored setting rather than today's possibly adjusted base.
    // remember keys on nothing, so later changes to these inputs do not reset the draft while the
    // dialog stays open.
    val currentGoal = water?.settingMl ?: goalMl
    var goalText by remember { mutableStateOf(currentGoal.toString()) }
    // A change against a locked day is deferred to tomorrow.
    val savesTomorrow = water?.lockedToday == true
    // If glassSizeMl is null, the value 0 matches no chip. It is never sent, because every save
    // passes glass only when glassSizeMl is non-null.
    var glass by remember { mutableIntStateOf(glassSizeMl ?: 0) }
    // The goal is null for empty text or a value outside 500..10_000. For example, "12000" parses
    // but fails the range, so the field shows an error and Save is disabled.
    val goal = goalText.toIntOrNull()?.takeIf { it in WATER_GOAL_RANGE }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = fitSurface,
        title = { Text("Water goal") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val suggestion = water?.suggestion
                if (suggestion != null) {
                    Text(
                        "Suggested: ${Units.count(suggestion.baseMl)} ml / day",
                        style = FitType.h3,
                        color = fitTextPrimary,
                    )
                    Text(suggestion.why, style = FitType.caption, color = fitTextSecondary)
                    Spacer(Modifier.height(FitSpacing.s))
                    // When the goal already follows the suggestion, the button is replaced by a
                    // note, so the same suggestion cannot be saved twice.
                    if (water.followsSuggestion) {
                        Text(
                            "Your goal follows this suggestion.",
                            style = FitType.caption,
                            color = fitInfo,
                        )
                    } else {
                        // This saves straight away with useSuggestion = true. It ignores the typed
                        // goal text, including invalid text, but it keeps the chosen glass.
                        SecondaryButton(
                            "Use suggestion",
                            onClick = { onSave(suggestion.baseMl, glass.takeIf { glassSizeMl != null }, true) },
                        )
                    }
                } else {
                    Text(
                        "Add your height and weight in Profile details for a suggested goal.",
                        style = FitType.caption,
                        color = fitTextSecondary,
                    )
                }
                Spacer(Modifier.height(FitSpacing.l))
                // Non-digits are removed and the length is capped at 5, so the parse can never
                // overflow Int. The largest possible value is 99999, which the range check then
                // rejects.
                FitTextField(
                    value = goalText,
                    onValueChange = { goalText = it.filter(Char::isDigit).take(5) },
                    label = "Your daily goal",
                    suffix = "ml",
                    keyboardType = KeyboardType.Number,
                    isError = goal == null,
                )
                // The glass section exists only when the caller gives a size. A null glassSizeMl
                // therefore makes the dialog edit the goal alone.
                if (glassSizeMl != null) {
                    Spacer(Modifier.height(FitSpacing.l))
                    Text("Glass size", style = FitType.label, color = fitTextSecondary)
                    Spacer(Modifier.height(FitSpacing.s))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                        verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
                    ) {
                        // The current size is merged into the presets so that a custom value stays
                        // selectable. For example, 180 gives 150, 180, 200, …; 250 is already
                        // present, and distinct removes the duplicate.
                        for (size in (GLASS_SIZES + glassSizeMl).distinct().sorted()) {
                            FitChip(
                                label = "$size ml",
                                selected = size == glass,
                                onClick = { glass = size },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(FitSpacing.l))
                Text(
                    "An estimate, not medical advice. If you have kidney or heart problems, follow your doctor's fluid advice.",
                    style = FitType.caption,
                    color = fitTextSecondary,
                )
                // Without goal state there is no today's value to compare against. When it is
                // present, an invalid draft passes newTarget = null, and a null result from
                // tomorrowNote shows nothing.
                if (water != null) {
                    GoalTitles.tomorrowNote(
                        todayLabel = "${Units.count(water.baseMl)} ml",
                        todayTarget = water.baseMl.toDouble(),
                        newTarget = goal?.toDouble(),
                        appliesToday = !savesTomorrow,
                    )?.let { TomorrowNote(it) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (goal != null) {
                        // The check repeats the enabled condition, so onSave only ever receives a
                        // goal inside WATER_GOAL_RANGE. A typed save is marked as not following
                        // the suggestion.
                        onSave(goal, glass.takeIf { glassSizeMl != null }, false)
                    }
                },
                enabled = goal != null,
            ) {
                Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
