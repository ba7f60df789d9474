/*
 * Draws the profile's sign-in and security section and drives password set, change and removal
 * through the view model. The section reads two view-model flows: `state` picks which rows appear,
 * and `form` carries busy, error and done for whichever request is running. Set and change open a
 * bottom sheet that holds its own field text and passes the Activity (found by walking the context
 * chain) to the view model. Removal goes through a confirm dialog instead. A non-null `done`
 * closes everything, and an error with no sheet open gets its own dialog.
 */
package com.obdero.fitnessapp.ui.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.NoEncryption
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import com.obdero.fitnessapp.ui.auth.PasswordField
import com.obdero.fitnessapp.ui.auth.ReadOnlyEmail
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning

/**
 * Keeps two pieces of local UI state, the open sheet and the removal prompt, and drives both from
 * view-model state. Both are plain `remember` values, so they last across recompositions but not
 * across a configuration change.
 */
@Composable
fun SignInSecuritySection(viewModel: SignInSecurityViewModel, onMessage: (String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val form by viewModel.form.collectAsState()
    // Null means no sheet is open. Otherwise the value picks between the set and change forms.
    var sheet by remember { mutableStateOf<PasswordSheet?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }

    // A successful save closes the sheet, clears the form and reports the message.
    LaunchedEffect(form.done) {
        // The effect is keyed on `form.done`, so it runs again whenever that value changes. A null
        // value returns at once and changes nothing.
        val done = form.done ?: return@LaunchedEffect
        sheet = null
        viewModel.resetForm()
        onMessage(done)
    }

    Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
        Text(
            "Sign-in & security",
            modifier = Modifier.padding(top = FitSpacing.s),
            style = FitType.label,
            color = fitTextSecondary,
        )

        // Each row shows only when the account can take that action.
        if (state.canSetPassword) {
            // `resetForm` runs before the sheet opens, so a new sheet does not start from form
            // state left over from an earlier attempt.
            ListRow(
                icon = Icons.Outlined.Key,
                iconTint = fitInfo,
                title = "Set a password",
                subtitle = "Also sign in with your email and a password",
                onClick = { viewModel.resetForm(); sheet = PasswordSheet.SET },
            )
        }
        if (state.canChangePassword) {
            // The subtitle appears only when the account has a Google email. Otherwise null is
            // passed and the row shows just its title.
            ListRow(
                icon = Icons.Outlined.Password,
                iconTint = fitInfo,
                title = "Change password",
                subtitle = if (state.googleEmail != null)
                    "Sign in with your email and a password" else null,
                onClick = { viewModel.resetForm(); sheet = PasswordSheet.CHANGE },
            )
        }
        // This row only sets a flag. The actual removal waits for the dialog below to be
        // confirmed.
        if (state.canRemovePassword) {
            ListRow(
                icon = Icons.Outlined.NoEncryption,
                iconTint = fitWarning,
                title = "Remove password",
                subtitle = "Sign in with Google only",
                onClick = { confirmRemove = true },
            )
        }
    }

    // The field text lives inside PasswordFormSheet's own `remember`. When `sheet` goes back to
    // null that text leaves composition, so reopening starts with empty fields. A missing Google
    // email is shown as an empty string.
    sheet?.let { which ->
        PasswordFormSheet(
            which = which,
            email = state.googleEmail.orEmpty(),
            form = form,
            onDismiss = { sheet = null; viewModel.resetForm() },
            onSet = { activity, password, confirm ->
                viewModel.setPassword(activity, password, confirm)
            },
            onChange = { activity, current, newPassword, confirm ->
                viewModel.changePassword(activity, current, newPassword, confirm)
            },
        )
    }

    if (confirmRemove) {
        // Confirming calls `removePassword` directly. That request's busy, error and done states
        // come back through the same `form` flow the sheet uses.
        ConfirmDialog(
            title = "Remove your password?",
            message = "You'll sign in with Google only. You can set a new password at any time.",
            confirmLabel = "Remove",
            destructive = true,
            onConfirm = viewModel::removePassword,
            onDismiss = { confirmRemove = false },
        )
    }

    // With no sheet open, a form error can only come from a removal; show it here.
    if (sheet == null && !form.busy && form.error != null) {
        // The `!form.busy` check keeps this dialog hidden while the removal is still running. Both
        // buttons call `resetForm`, and the dialog stays only as long as `form.error` is non-null.
        ConfirmDialog(
            title = "Couldn't remove the password",
            message = form.error.orEmpty(),
            confirmLabel = "OK",
            onConfirm = viewModel::resetForm,
            onDismiss = viewModel::resetForm,
        )
    }
}

/**
 * Bottom-sheet form for setting or changing a password. It keeps the three field values locally
 * and hands them to `onSet` or `onChange` on submit. It does no checks of its own: the raw strings
 * go to the view model, and the "At least 8 characters" line is only a hint.
 */
@Composable
private fun PasswordFormSheet(
    which: PasswordSheet,
    email: String,
    form: PasswordFormState,
    onDismiss: () -> Unit,
    // Called with the hosting Activity when one is found, otherwise with the context.
    onSet: (Context, String, String) -> Unit,
    onChange: (Context, String, String, String) -> Unit,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // Both the Done key on the last field and the primary button come here. Clearing focus first
    // means no field stays focused. In SET mode `current` is never read, so it goes unused.
    fun submit() {
        focus.clearFocus()
        val activity = context.findActivity() ?: context
        if (which == PasswordSheet.SET) onSet(activity, newPassword, confirm)
        else onChange(activity, current, newPassword, confirm)
    }

    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe or outside tap is passed on only when no request is running, so the sheet cannot be
    // closed mid-request through this path.
    ModalBottomSheet(
        onDismissRequest = { if (!form.busy) onDismiss() },
        sheetState = sheetState,
        containerColor = fitBackground,
    ) {
        // `imePadding` adds the keyboard's height as bottom space. Together with the scroll, this
        // keeps the lower fields and the button reachable while typing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = FitSpacing.screenSide)
                .padding(bottom = FitSpacing.xxl),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            Text(
                if (which == PasswordSheet.SET) "Set a password" else "Change password",
                style = FitType.h3,
                color = fitTextPrimary,
            )
            if (which == PasswordSheet.SET) {
                Text(
                    "Then you can sign in with your Google email and this password, on any phone.",
                    style = FitType.body,
                    color = fitTextSecondary,
                )
            }

            // Shows which address the password belongs to.
            ReadOnlyEmail(email = email)

            // The current-password field exists only in CHANGE mode. Its Next action moves focus
            // down to the new-password field.
            if (which == PasswordSheet.CHANGE) {
                PasswordField(
                    value = current,
                    onValueChange = { current = it },
                    label = "Current password",
                    imeAction = ImeAction.Next,
                    onImeAction = { focus.moveFocus(FocusDirection.Down) },
                    enabled = !form.busy,
                )
            }
            PasswordField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = "New password",
                isNewPassword = true,
                imeAction = ImeAction.Next,
                onImeAction = { focus.moveFocus(FocusDirection.Down) },
                enabled = !form.busy,
            )
            // The last field uses Done, which submits directly instead of moving focus. All three
            // fields are disabled while `form.busy` is true.
            PasswordField(
                value = confirm,
                onValueChange = { confirm = it },
                label = "Confirm new password",
                isNewPassword = true,
                imeAction = ImeAction.Done,
                onImeAction = ::submit,
                enabled = !form.busy,
            )
            Text(
                "At least 8 characters.",
                style = FitType.caption,
                color = fitTextSecondary,
            )

            // While the sheet is open, errors from set or change show inline here, not in the
            // section-level dialog.
            form.error?.let {
                Text(it, style = FitType.caption, color = fitError)
            }

            Spacer(Modifier.height(FitSpacing.s))
            // `loading` follows `form.busy`, which shows the button's in-progress state during the
            // request.
            PrimaryButton(
                text = if (which == PasswordSheet.SET) "Save password" else "Change password",
                onClick = ::submit,
                loading = form.busy,
            )
        }
    }
}

/**
 * Walks down the ContextWrapper chain until it reaches an Activity or a context that is not a
 * wrapper. For example, an Activity wrapped in a ContextThemeWrapper fails the first check, then
 * its `baseContext` is the Activity and is returned. An application context unwraps to a
 * non-wrapper base, so `as?` yields null, the loop ends and the result is null.
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
