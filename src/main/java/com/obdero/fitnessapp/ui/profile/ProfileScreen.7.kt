/*
 * Builds a Compose alert dialog that asks the user to confirm their identity after their data is
 * deleted. It offers password entry when hasPassword is true, a Google sign-in button and a skip
 * button. The typed password lives in a MutableState that the dialog creates with remember and
 * passes down, so the body can read and write it across recompositions. Callbacks hand the typed
 * password, or a Context, back to the caller. The password field, the Google button and the skip
 * button are disabled while busy.
 */
package com.obdero.fitnessapp.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import com.obdero.fitnessapp.ui.auth.PasswordField
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextSecondary

// Body of the identity confirmation dialog: optional password entry, Google sign-in and an error line.
@Composable
private fun ConfirmIdentityDialogContent(
    hasPassword: Boolean,
    busy: Boolean,
    error: String?,
    context: Context,
    passwordState: MutableState<String>,
    onGoogle: (Context) -> Unit,
    onPassword: (String) -> Unit,
) {
    // Delegating to the hoisted state keeps edits in the same value the dialog owns.
    var password by passwordState
    Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.M)) {
        Text(
            "Your data is deleted. To also remove your TheODU sign-in, confirm it's you.",
            style = FitType.body, color = fitTextSecondary,
        )
        // Password entry appears only when hasPassword is true; otherwise only the Google button
        // and the error line are shown.
        if (hasPassword) {
            // The Done key and the button both call onPassword with the current text.
            PasswordField(password, { password = it }, imeAction = ImeAction.Done,
                onImeAction = { onPassword(password) }, enabled = !busy)
            PrimaryButton("Confirm with password", onClick = { onPassword(password) }, loading = busy)
        }
        // Google sign-in needs an Activity when one can be found; otherwise the plain context is passed.
        SecondaryButton("Continue with Google",
            onClick = { onGoogle(context.findActivity() ?: context) }, enabled = !busy, modifier = Modifier.fillMaxWidth())
        // A null error hides this line.
        if (error != null) Text(error, style = FitType.caption, color = fitError)
    }
}

@Composable
private fun ConfirmIdentitySkipButton(onSkip: () -> Unit, busy: Boolean) {
    // Skipping is blocked while busy is true.
    TextButton(onClick = onSkip, enabled = !busy) { Text("Not now") }
}

/** Asks the user to confirm who they are, with Google or a password, or to skip for now. */
@Composable
private fun ConfirmIdentityDialog(
    hasPassword: Boolean,
    busy: Boolean,
    error: String?,
    onGoogle: (Context) -> Unit,
    onPassword: (String) -> Unit,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    // The typed password survives recomposition and starts empty each time the dialog enters
    // composition.
    val password = remember { mutableStateOf("") }
    // The confirm slot is empty, so the dismiss slot supplies the dialog's only button.
    AlertDialog(
        onDismissRequest = ::confirmIdentityDismiss,
        confirmButton = {},
        dismissButton = { confirmIdentitySkip(onSkip, busy) },
        title = { Text("Keep your existing transactions?") },
        text = {
            confirmIdentityContent(hasPassword, onPassword, busy, onGoogle, context, error, password)
        },
        containerColor = fitSurface,
    )
}
