/*
 * Provides the text fields of the sign-in and account forms, built on OutlinedTextField with the
 * app's body type, medium shape and field colours. Callers own the text: each field is controlled
 * only through value and onValueChange and keeps no state of its own. Each field also tags its
 * semantics with an autofill content type, so the platform's autofill can tell the email, the
 * existing password and a new password apart. The keyboard's action key runs onImeAction whichever
 * action it shows.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.obdero.fitnessapp.ui.design.fitFieldColors
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitType

/** The email field of the sign-in forms; [onImeAction] runs on the keyboard's action key. */
@Composable
fun EmailField(
    value: String,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: () -> Unit = {},
    enabled: Boolean = true,
) {
    // onAny handles every IME action and replaces the default behaviour, so Next does not move
    // focus by itself. onImeAction must move focus or submit, and the default {} does nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.EmailAddress },
        enabled = enabled,
        textStyle = FitType.body,
        label = { Text("Email") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        singleLine = true,
        shape = FitShapes.medium,
        colors = fitFieldColors(),
    )
}

/** A masked password field; [isNewPassword] tells autofill to offer a new password. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "Password",
    isNewPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    onImeAction: () -> Unit = {},
    enabled: Boolean = true,
) {
    // Wired like EmailField, plus a transformation that draws bullets. onValueChange still
    // receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().semantics {
            // Password marks a stored credential to fill, and NewPassword marks one being created.
            // The hint follows isNewPassword on each recomposition.
            contentType = if (isNewPassword) ContentType.NewPassword else ContentType.Password
        },
        enabled = enabled,
        textStyle = FitType.body,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        singleLine = true,
        shape = FitShapes.medium,
        colors = fitFieldColors(),
    )
}

/** The account's email, shown read-only (it names the account for password autofill). */
@Composable
fun ReadOnlyEmail(email: String) {
    // readOnly, unlike enabled = false, still lets the field take focus and have its text selected
    // and copied. onValueChange is a no-op because no edit can arrive.
    OutlinedTextField(
        value = email,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.Username },
        readOnly = true,
        textStyle = FitType.body,
        label = { Text("Email") },
        singleLine = true,
        shape = FitShapes.medium,
        colors = fitFieldColors(),
    )
}
