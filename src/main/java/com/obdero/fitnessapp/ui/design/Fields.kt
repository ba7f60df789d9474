/*
 * Builds the app's text input and two small dialogs on Material 3. fitFieldColors supplies the one
 * colour set that FitTextField passes to its OutlinedTextField. FitTextField turns each nullable
 * label, placeholder, icon, suffix and supporting string into a slot only when it is given, and
 * becomes a tap-to-open picker when onClick is set. ConfirmDialog and TextEditDialog wrap
 * AlertDialog with the app's surface colours and type. Neither dialog tracks whether it is open:
 * the caller decides when it shows and closes it through onDismiss, which both confirm buttons
 * also call after their own action.
 */
package com.obdero.fitnessapp.ui.design

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.FitTextMuted
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType

/** The colours of the app's outlined text fields. */
@Composable
internal fun fitFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = FitTextPrimary,
    unfocusedTextColor = FitTextPrimary,
    focusedContainerColor = FitSurface,
    unfocusedContainerColor = FitSurface,
    disabledContainerColor = FitSurface,
    cursorColor = FitAccent,
    focusedBorderColor = FitAccent,
    unfocusedBorderColor = FitBorder,
    focusedLabelColor = FitAccent,
    unfocusedLabelColor = FitTextSecondary,
    focusedPlaceholderColor = FitTextMuted,
    unfocusedPlaceholderColor = FitTextMuted,
    errorBorderColor = FitError,
    errorLabelColor = FitError,
)

/**
 * The app's text field. [onNext] runs on the keyboard's action key; with [onClick] the field is a
 * read-only picker that opens on tap. [focusModifier] is a modifier carrying the caller's
 * FocusRequester.
 */
@Composable
fun FitTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    suffix: String? = null,
    supporting: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onNext: (() -> Unit)? = null,
    isError: Boolean = false,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    textStyle: TextStyle? = null,
    focusModifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailing: ImageVector? = null,
    leadingIcon: ImageVector? = null,
) {
    // Remembered so that the same instance is handed to OutlinedTextField and watched by the
    // effect below; a new source on each recomposition would restart the collector and miss
    // presses.
    val interaction = remember { MutableInteractionSource() }
    // Read through updated state so the long-running collector always calls the latest onClick,
    // and a new lambda from the caller does not restart it.
    val click by rememberUpdatedState(onClick)
    // Keyed on the remembered source, so this starts once per field. A read-only field still emits
    // presses, and only a completed tap (Release) calls onClick; a press that ends in Cancel, such
    // as a drag, does not. With onClick null the presses are still collected but ignored.
    LaunchedEffect(interaction) {
        interaction.interactions.collect { if (it is PressInteraction.Release) click?.invoke() }
    }
    // fillMaxWidth comes after the caller's modifier, so an explicit width set there still limits
    // the field; focusModifier is applied last. readOnly keeps typing out of the field in picker
    // mode. When onNext is set, any keyboard action, whatever imeAction is, calls it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().then(focusModifier),
        enabled = enabled,
        readOnly = onClick != null,
        textStyle = textStyle ?: FitType.body,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = trailing?.let { { Icon(it, contentDescription = null) } },
        suffix = suffix?.let { { Text(it) } },
        supportingText = supporting?.let { { Text(it) } },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = if (onNext != null) KeyboardActions(onAny = { onNext() }) else KeyboardActions.Default,
        singleLine = singleLine,
        interactionSource = interaction,
        shape = FitShapes.medium,
        colors = fitFieldColors(),
    )
}

/**
 * Asks before an action. Confirming runs [onConfirm] and then [onDismiss], so the dialog closes;
 * [destructive] paints the confirm label in the error colour.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    show: Boolean = true,
    dismissText: String = "Cancel",
) {
    // With show false nothing is composed, so a caller can keep the dialog in its layout and
    // switch it with a flag.
    if (!show) return
    // Back or an outside tap calls only onDismiss. Confirm calls onConfirm first and onDismiss
    // after, so the action has already run by the time the caller's state removes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                Text(confirmLabel, color = if (destructive) FitError else FitAccent, style = FitType.label)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissText, color = FitTextSecondary, style = FitType.label) }
        },
        title = { Text(title, style = FitType.h2) },
        text = { Text(message, style = FitType.body) },
        containerColor = FitSurfaceElevated,
        titleContentColor = FitTextPrimary,
        textContentColor = FitTextSecondary,
    )
}

/** Edits one text, starting from [initial]; Save hands the text to [onSave] and closes. */
@Composable
fun TextEditDialog(
    title: String,
    initial: String,
    placeholder: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Seeded from initial only when the dialog first enters composition; later changes to initial
    // are ignored while it stays shown. Save passes the text exactly as typed to onSave, and
    // Cancel or an outside tap drops the edits.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(text); onDismiss() }) { Text("Save", color = FitAccent, style = FitType.label) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = FitTextSecondary, style = FitType.label) }
        },
        title = { Text(title, style = FitType.h2) },
        text = { FitTextField(text, { text = it }, placeholder = placeholder, singleLine = false) },
        containerColor = FitSurfaceElevated,
        titleContentColor = FitTextPrimary,
    )
}
