/*
 * Runs a once-per-process check of the saved profile height and, when the check returns a fix,
 * shows a dialog that cannot be dismissed without choosing a button. The LaunchedEffect fills the
 * shared state fix, entering and checked, and the composable draws from that state. A
 * LooksLikeFeet result, while entering is false, shows a confirm prompt; any other non-null fix
 * shows a re-entry form. Choosing a height goes through saveHeight, which clears fix and writes in
 * the background.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.units.HeightDraft
import com.obdero.fitnessapp.units.HeightFix
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.HeightUnits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks the saved profile height with [HeightFix.check] and, if it looks wrong, asks the user
 * to confirm the feet/inches reading or to re-enter the height.
 *
 * Returns true while the check is pending or a dialog is shown, false once nothing needs fixing.
 */
@Composable
fun HeightFixHost(
    userProfileRepository: UserProfileRepository,
    settingsRepository: SettingsRepository,
    enabled: Boolean
): Boolean {
    // The check runs at most once per process, guarded by HeightFixCheck.done.
    val fix = remember { mutableStateOf<HeightFix?>(null) }
    // Starts true when an earlier host already ran the check, so this one reports nothing pending
    // and shows no dialog.
    val checked = remember { mutableStateOf(HeightFixCheck.done) }
    // Picks between the confirm prompt and the input form; it becomes true for ReEnter or after
    // the user taps "No".
    val entering = remember { mutableStateOf(false) }
    // Kept in state so partial input survives recomposition; it starts in feet and inches.
    val draft = remember { mutableStateOf(HeightDraft(HeightUnit.FEET_INCHES)) }
    // Saves are launched from click handlers through this scope, which is cancelled when the host
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on enabled, so a host that starts disabled runs the check once it becomes enabled.
    LaunchedEffect(enabled) {
        if (HeightFixCheck.done) { checked.value = true; return@LaunchedEffect }
        // checked stays false here, so the host keeps returning true (pending) while disabled.
        if (!enabled) return@LaunchedEffect
        // Set before the suspending read, so an effect started during that read returns at the
        // done check above.
        HeightFixCheck.done = true
        val profile = userProfileRepository.getProfile()
        // A missing profile gives a null fix, which means no dialog.
        fix.value = profile?.let { HeightFix.check(it.heightCm) }
        // ReEnter goes straight to the input form and skips the confirm prompt.
        entering.value = fix.value == HeightFix.ReEnter
        checked.value = true
    }

    // While fix is null, this returns true until checked is set and false after that. Saving or
    // tapping "Later" nulls fix, which ends the dialog.
    val current = fix.value ?: return !checked.value

    if (!entering.value && current is HeightFix.LooksLikeFeet) {
        // For example, feet 5 and inches 10 give "5 ft 10 in".
        val meant = "${current.feet} ft ${current.inches} in"
        AlertDialog(
            onDismissRequest = { /* not dismissible; one of the buttons must be chosen */ },
            title = { Text("Quick height check") },
            text = {
                Text(
                    "Your height is saved as ${current.savedText} cm. " +
                        "Did you mean $meant?"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    saveHeight(scope, fix, userProfileRepository, settingsRepository,
                        HeightUnits.feetInchesToCm(current.feet, current.inches),
                        HeightUnit.FEET_INCHES)
                }) { Text("Yes, $meant", color = FitAccent) }
            },
            dismissButton = {
                TextButton(onClick = {
                    draft.value = HeightDraft(HeightUnit.FEET_INCHES)
                    entering.value = true
                }) { Text("No, enter again", color = FitTextSecondary) }
            }
        )
    } else {
        // Reached for a fix that needs re-entry, or after choosing to enter the height again.
        AlertDialog(
            onDismissRequest = { /* not dismissible; one of the buttons must be chosen */ },
            title = { Text("Please re-enter your height") },
            text = {
                Column {
                    Text(
                        "Please re-enter your height",
                        color = FitTextSecondary
                    )
                    Spacer(Modifier.height(FitSpacing.L))
                    // Each edit replaces draft with the new value from HeightInput.
                    HeightInput(draft = draft.value, onChange = { draft.value = it })
                }
            },
            confirmButton = {
                val valid = draft.value.isValid
                TextButton(
                    onClick = {
                        draft.value.heightCm?.let {
                            // A null heightCm saves nothing and leaves the form open; the button
                            // is also disabled while the draft is invalid.
                            saveHeight(scope, fix, userProfileRepository, settingsRepository,
                                it, draft.value.unit)
                        }
                    },
                    enabled = valid
                ) {
                    Text("Save", color = if (valid) FitAccent else FitTextSecondary)
                }
            },
            dismissButton = {
                TextButton(onClick = { fix.value = null }) { Text("Later") }
            }
        )
    }
    // Any dialog on screen counts as still busy.
    return true
}

private fun saveHeight(
    scope: CoroutineScope,
    fix: MutableState<HeightFix?>,
    userProfileRepository: UserProfileRepository,
    settingsRepository: SettingsRepository,
    cm: Double,
    unit: HeightUnit
) {
    // Clearing fix here makes the next composition take the early return, which closes the dialog.
    fix.value = null  // close the dialog before the write finishes
    scope.launch {
        // The height is written before the unit; if this call throws, setHeightUnit does not run.
        userProfileRepository.updateHeight(cm)
        settingsRepository.setHeightUnit(unit)
    }
}
