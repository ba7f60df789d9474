package com.obdero.fitnessapp.ui.dailygoals

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.goal.GoalTitles
import com.obdero.fitnessapp.goal.GoalType
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/**
 * Centered dialog for entering a single positive number.
 *
 * [hint], when provided, renders just under the field and updates live as you type (given the typed
 * number).
 */
@Composable
internal fun NumberDialog(
    title: String,
    fieldLabel: String,
    unitLabel: String,
    existing: String,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit,
    confirmLabel: String = "Save",
    hint: ((Double?) -> String?)? = null,
) {
    // Seeded once from existing; later changes to existing do not reset what has been typed.
    var text by remember { mutableStateOf(existing) }
    // Re-parsed on every recomposition. It is null for empty or non-numeric text, which keeps Save
    // disabled; Save also needs the value to be above zero.
    val value = text.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { value?.let(onSave); onDismiss() }, enabled = value != null && value > 0) {
                Text(confirmLabel, color = FitAccent)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = FitTextSecondary) } },
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                FitTextField(
                    label = fieldLabel,
                    value = text,
                    onValueChange = { text = it },
                    suffix = unitLabel,
                    keyboardType = KeyboardType.Number,
                )
                // hint gets null while the text does not parse. If hint returns null, the info
                // line is hidden.
                hint?.invoke(value)?.let { TomorrowNote(it) }
            }
        },
        containerColor = FitSurface,
    )
}

/** Small info line used under a field in the goal dialogs to explain when the change takes effect. */
@Composable
internal fun TomorrowNote(text: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier.padding(top = FitSpacing.M), verticalAlignment = Alignment.Top) {
        // Decorative only: the text beside it carries the meaning, so it has no content
        // description.
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            tint = FitTextSecondary,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(16.dp),
        )
        Spacer(Modifier.width(FitSpacing.S))
        Text(text, style = MaterialTheme.typography.bodySmall, color = FitTextSecondary)
    }
}

/**
 * Create or edit a custom goal: pick a tracker ([type]) — a numeric one (steps/distance/water/
 * calories) with a daily target, or a free [type] = "custom" task with no target — plus an optional
 * description. The title is suggested from the target ("Walk 5,000 steps today") and stays editable;
 * editing the target re-suggests the title until you edit the title yourself. Distance is entered in
 * km and stored as meters (20 → 20,000). Save requires a title and, for numeric goals, a positive target.
 *
 * On edit of a numeric goal, when [currentTarget] is given, a one-line note under the fields explains
 * when the new target takes effect.
 */
@Composable
internal fun CustomGoalDialog(
    existing: DailyGoal?,
    currentTarget: Double? = null,
    applyToday: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (title: String, description: String, type: String, target: Double) -> Unit,
) {
    var title by remember {
        // A new goal starts as steps with target "5000", so the first suggested title already
        // matches the default target.
        mutableStateOf(existing?.let { GoalTitles.display(it) } ?: suggestedTitle("steps", defaultTarget("steps")))
    }
    // Starts true when editing, so changing the target or type never overwrites an existing goal's
    // title.
    var titleEdited by remember { mutableStateOf(existing != null) } // don't fight what you typed
    var description by remember { mutableStateOf(existing?.description ?: "") }
    // Only the chips change type, and they appear only when creating.
    var type by remember { mutableStateOf(existing?.type ?: "steps") } // kind is fixed once created
    var target by remember {
        mutableStateOf(
            existing?.targetValue?.takeIf { it > 0 }?.let {
                // Distance is stored in meters and shown in km. Other kinds drop any fraction, so
                // 2500.7 is shown as "2500".
                if (existing?.type == "distance") Units.inputFromMeters(it, UnitSystem.METRIC) else it.toLong().toString()
            } ?: defaultTarget(type),
        )
    }

    // Throws if type has no entry in customGoalOptions, so every type reaching this dialog must be
    // listed there.
    val option = GoalType.customGoalOptions.first { it.first == type }
    val isCustom = type == "custom" // a titled task — no numeric target
    val parsedTarget = target.toDoubleOrNull() // in field units (km for distance)
    // A custom task needs only a non-blank title. Numeric kinds also need a target that parses to
    // a value above zero.
    val valid = title.isNotBlank() && (isCustom || (parsedTarget != null && parsedTarget > 0))

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val storedTarget = when {
                    // The target text is ignored for custom tasks, even if it is left over from
                    // another kind.
                    isCustom -> 0.0
                    // For example, 2.5 km is saved as 2500.0. The null fallback is never reached
                    // because Save is enabled only with a valid target.
                    type == "distance" -> (parsedTarget ?: 0.0) * 1000 // km → meters
                    else -> parsedTarget ?: 0.0
                }
                onConfirm(title.trim(), description.trim(), type, storedTarget)
                onDismiss()
            }, enabled = valid) { Text(if (existing == null) "Add goal" else "Save", color = FitAccent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = FitTextSecondary) } },
        title = { Text(if (existing == null) "New custom goal" else "Edit goal", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
            ) {
                if (existing == null) {
                    Text("TRACK", style = MaterialTheme.typography.labelSmall, color = FitTextSecondary)
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Picking a kind resets the target to that kind's default. Unless the
                        // title was typed by hand, it also re-suggests the title, so water gives
                        // "2000".
                        GoalType.customGoalOptions.forEach { (key, label, _) ->
                            FitChip(label, selected = type == key, onClick = {
                                type = key
                                target = defaultTarget(key)
                                if (!titleEdited) title = suggestedTitle(key, target)
                            })
                        }
                    }
                }
                FitTextField(
                    value = title,
                    onValueChange = { title = it; titleEdited = true },
                    label = "Title",
                    placeholder = "e.g. Walk 5,000 steps today",
                )
                // Custom tasks have no target field, so their target text is never shown or
                // edited.
                if (!isCustom) {
                    FitTextField(
                        value = target,
                        onValueChange = { target = it; if (!titleEdited) title = suggestedTitle(type, it) },
                        label = "Daily target",
                        suffix = option.third,
                        keyboardType = if (type == "distance") KeyboardType.Decimal else KeyboardType.Number,
                    )
                }
                FitTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = "Description (optional)",
                    placeholder = "Why it matters",
                )
                // Edit-only tomorrow note. Skipped for free-text tasks (no target).
                if (existing != null && !isCustom && currentTarget != null) {
                    // Only distance is converted from km. Other kinds pass the field value
                    // unchanged, and the result is null while the field does not parse.
                    val meters = when (type) {
                        "distance" -> parsedTarget?.let { it * 1000 }
                        else -> parsedTarget
                    }
                    // The returned note may be null, in which case no line is shown.
                    GoalTitles.tomorrowNote(
                        todayLabel = GoalProgress.targetLabel(existing, currentTarget),
                        todayTarget = currentTarget,
                        newTarget = meters,
                        appliesToday = applyToday,
                    )?.let { TomorrowNote(it) }
                }
            }
        },
        containerColor = FitSurface,
    )
}

/** Sensible starting target per goal kind (also what the target field resets to when you switch). */
private fun defaultTarget(type: String): String = when (type) {
    "steps" -> "5000"
    "distance" -> "3" // i.e. 3 km
    "water" -> "2000"
    "calories" -> "200"
    "custom" -> "" // free-text task — no target
    else -> "1"
}

/**
 * Recompute a suggested title from the [target] as typed in field units — so suggestions work for
 * steps/water/calories and for distance (km, converted to meters for the formatter).
 */
private fun suggestedTitle(type: String, target: String): String {
    // Empty text (the custom default) or unparseable text yields a suggestion for a target of 0.0.
    val t = target.toDoubleOrNull() ?: return GoalTitles.suggested(type, 0.0)
    // Same km-to-meters conversion as on save, so the suggested title matches the stored value.
    val meters = if (type == "distance") t * 1000 else t
    return GoalTitles.suggested(type, meters)
}
