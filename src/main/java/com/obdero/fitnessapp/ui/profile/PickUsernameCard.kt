/*
 * Shows a card asking for a replacement for the username [current], checks the typed text locally
 * and submits it through [prompt]. The typed text and the last save error are kept in saveable
 * state, while the in-progress flag is plain remembered state. Saving runs prompt.save in a
 * coroutine, and whatever it returns becomes the error shown under the field. Any edit clears that
 * error. The caption shows the save error first, then the local format problem, and otherwise the
 * rules hint.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.obdero.fitnessapp.friends.FriendIds
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import kotlinx.coroutines.launch

/**
 * Inline prompt for picking a new username because [current] can't be used
 * (it's taken or contains characters that aren't allowed).
 */
@Composable
fun PickUsernameCard(current: String, prompt: PickUsernamePrompt) {
    // The typed text and the save error below use rememberSaveable, so they are restored along
    // with the rest of the saved UI state.
    var typed by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so this flag starts as false again whenever the saved state is restored.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Local format check; only run once something has been typed.
    val formatProblem = typed.takeIf { it.isNotBlank() }?.let { FriendIds.usernameProblem(it) }

    fun save() {
        // The Save button and the keyboard Done action both call this, and this guard drops any
        // call made while a save is still running.
        if (saving) return
        saving = true
        scope.launch {
            // A null result clears the message, and a non-null one is shown as the error. The
            // saving flag is reset only after save returns.
            error = prompt.save(typed)
            saving = false
        }
    }

    FitCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
            Text(
                "Pick a new username",
                modifier = Modifier.semantics { heading() },
                color = fitTextPrimary,
                style = FitType.h3,
            )
            Text(
                "\"$current\" can't be your username: it's taken or uses characters that aren't allowed. Friends find you by it.",
                color = fitTextSecondary,
                style = FitType.body,
            )
            FitTextField(
                label = "New username",
                value = typed,
                onValueChange = {
                    typed = it
                    error = null
                },
                placeholder = "alex.morgan",
                isError = (error ?: formatProblem) != null,
                imeAction = ImeAction.Done,
                onNext = ::save,
            )
            // An empty or blank field shows the hint, because formatProblem is only computed for
            // non-blank input.
            Text(
                error ?: formatProblem ?: "3 to 20 letters, numbers, _ or .",
                color = if ((error ?: formatProblem) != null) fitError else fitTextSecondary,
                style = FitType.caption,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // prompt.dismiss is passed straight through as the click handler.
                TextButton(onClick = prompt.dismiss) {
                    Text("Not now")
                }
                PrimaryButton(
                    "Save",
                    onClick = ::save,
                    modifier = Modifier.weight(1f),
                    enabled = typed.isNotBlank() && formatProblem == null && !saving,
                    loading = saving,
                )
            }
        }
    }
}
