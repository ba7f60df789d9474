/*
 * Builds the Compose sign-in screen on top of SignInViewModel. The screen reads its state from the
 * view model (email, password, busy flags, and error, notice and reset messages) and sends user
 * actions back to it (signIn, signInWithEmail, sendPasswordReset, clearReset). SignInScreen only
 * paints the background. SignInStepContent lays out a weighted, scrollable column above a pinned
 * footer, and uses a local saveable flag to show the password-reset dialog. The layout adapts to
 * screen height in dp. findActivity unwraps the composition's Context so the Google button can
 * hand an Activity to the view model.
 */
package com.obdero.fitnessapp.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhonelinkErase
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.ui.theme.LocalFitPalette

/**
 * Entry point: fills the whole screen with the app background and anchors the content top-start,
 * so the inner columns can rely on having the full height.
 */
@Composable
fun SignInScreen(viewModel: SignInViewModel) {
    Box(
        modifier = Modifier.fillMaxSize().background(FitBackground),
        contentAlignment = Alignment.TopStart
    ) {
        SignInStepContent(viewModel)
    }
}

/**
 * Screen height picks one of three layouts: under 720dp is compact, 840dp and up is long, and 720
 * to 839 is neither. For example, 700dp gives tighter spacers and no benefit rows, 760dp shows two
 * benefits and 900dp shows all three.
 */
@Composable
private fun SignInStepContent(viewModel: SignInViewModel) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val compact = LocalConfiguration.current.screenHeightDp < 720
    val long = LocalConfiguration.current.screenHeightDp >= 840
    // Saved with rememberSaveable so an open reset dialog stays open across configuration changes
    // and activity recreation.
    var showResetDialog by rememberSaveable { mutableStateOf(false) }

    // The outer column fills the height, and the inner column takes weight 1f, so it gets whatever
    // the footer leaves and scrolls within that space.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Scrollable content; the footer below stays pinned.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = FitSpacing.xxl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(FitSpacing.l))
            // When there is no notice, both the banner and its extra spacer are skipped, so the
            // heading moves up.
            viewModel.signedOutNotice?.let { notice ->
                Spacer(Modifier.height(FitSpacing.l))
                SignedOutBanner(notice)
            }

            Spacer(Modifier.height(if (compact) FitSpacing.l else FitSpacing.xxxl))
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = FitTextPrimary)) { append("Sign in to ") }
                    withStyle(SpanStyle(color = FitAccent)) { append("TheODU") }
                },
                style = FitType.h1,
                modifier = Modifier.semantics { heading() }
            )
            Spacer(Modifier.height(FitSpacing.s))
            Text(
                text = "Continue to track your progress",
                style = FitType.body,
                color = FitTextSecondary
            )

            Spacer(Modifier.height(if (compact) FitSpacing.xl else FitSpacing.xxxl))

            // The spinner shows only for the Google flow (isSigningIn), but the button is disabled
            // while any operation is busy. If no Activity is found in the context chain, the click
            // does nothing.
            GoogleSignInButton(
                loading = viewModel.isSigningIn,
                enabled = !viewModel.busy,
                onClick = {
                    findActivity(context)?.let { viewModel.signIn(it) }
                }
            )

            OrDivider(Modifier.padding(vertical = if (compact) FitSpacing.m else FitSpacing.l))

            EmailSignInNote()

            Spacer(Modifier.height(FitSpacing.m))
            // Each keystroke is written straight into the view model. The Next action moves focus
            // down to the password field.
            EmailField(
                value = viewModel.email,
                onValueChange = { viewModel.email = it },
                imeAction = ImeAction.Next,
                onImeAction = { focus.moveFocus(FocusDirection.Down) },
                enabled = !viewModel.busy
            )
            Spacer(Modifier.height(FitSpacing.m))
            // Done clears focus first, which dismisses the keyboard, and then submits, the same
            // sequence the Sign in button runs.
            PasswordField(
                value = viewModel.password,
                onValueChange = { viewModel.password = it },
                imeAction = ImeAction.Done,
                onImeAction = { focus.clearFocus(); viewModel.signInWithEmail() },
                enabled = !viewModel.busy
            )
            // The error line and its spacer take no space while errorMessage is null.
            viewModel.errorMessage?.let {
                Spacer(Modifier.height(FitSpacing.m))
                Text(it, style = FitType.caption, color = FitError)
            }
            Spacer(Modifier.height(FitSpacing.l))
            // Enablement depends on isSigningIn, while the spinner depends on
            // isSigningInWithEmail, so the two flags drive different aspects of this button.
            PrimaryButton(
                text = "Sign in",
                onClick = { focus.clearFocus(); viewModel.signInWithEmail() },
                enabled = !viewModel.isSigningIn,
                loading = viewModel.isSigningInWithEmail
            )

            // clearReset runs before the dialog opens because the dialog treats any non-failed
            // resetMessage as sent. A leftover success message would otherwise open it directly in
            // the Done state.
            TextButton(
                onClick = { viewModel.clearReset(); showResetDialog = true },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text("Forgot password?", color = FitAccent, style = FitType.body)
            }

            // Benefit rows appear only on non-compact screens, and the third one appears only on
            // long screens.
            if (!compact) {
                Spacer(Modifier.height(FitSpacing.xl))
                Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
                    Benefit(Icons.AutoMirrored.Outlined.DirectionsRun, FitAccent, "GPS routes, pace & steps")
                    Benefit(Icons.Outlined.Flag, FitSuccess, "Daily goals and streaks")
                    if (long) Benefit(Icons.Outlined.EmojiEvents, FitWarning, "Badges for milestones")
                }
            }

            Spacer(Modifier.height(FitSpacing.l))
        }

        // Pinned footer (always visible)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = FitSpacing.xxl, vertical = FitSpacing.l),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The lock icon has a null content description, so accessibility services read only
            // the footer text.
            Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(16.dp), tint = FitTextSecondary)
            Spacer(Modifier.width(FitSpacing.s))
            Text(
                "Your data is private and backed up.",
                style = FitType.caption,
                color = FitTextSecondary,
                textAlign = TextAlign.Center
            )
        }
    }

    // The dialog is composed after the column, outside the scrolling content, and is driven only
    // by the local flag. Dismissing it resets the flag.
    if (showResetDialog) {
        ForgotPasswordDialog(viewModel) { showResetDialog = false }
    }
}

/**
 * resetEmail is seeded once from viewModel.email when the dialog first composes. Later edits stay
 * local to the dialog and are never written back to the sign-in field.
 */
@Composable
private fun ForgotPasswordDialog(viewModel: SignInViewModel, onDismiss: () -> Unit) {
    // Seed with whatever the user already typed on the sign-in screen.
    var resetEmail by rememberSaveable { mutableStateOf(viewModel.email) }
    // Counts as sent only when a message exists and resetFailed is false. A failed attempt keeps
    // the field editable and the Send link button available for a retry.
    val sent = viewModel.resetMessage != null && !viewModel.resetFailed

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reset password", style = FitType.h2) },
        text = {
            Column {
                Text(
                    "We'll email you a link to set a new password.",
                    style = FitType.body,
                    color = FitTextSecondary
                )
                Spacer(Modifier.height(FitSpacing.l))
                // The field is locked while a request is in flight and after a successful send.
                // The keyboard Done action submits the same local email as the button.
                EmailField(
                    value = resetEmail,
                    onValueChange = { resetEmail = it },
                    imeAction = ImeAction.Done,
                    onImeAction = { viewModel.sendPasswordReset(resetEmail) },
                    enabled = !viewModel.isSendingReset && !sent
                )
                // The same message slot is used for both outcomes, with resetFailed choosing
                // between the error and success colours.
                viewModel.resetMessage?.let {
                    Spacer(Modifier.height(FitSpacing.m))
                    Text(
                        it,
                        style = FitType.caption,
                        color = if (viewModel.resetFailed) FitError else FitSuccess
                    )
                }
            }
        },
        confirmButton = {
            if (sent) {
                // After success there is only a Done button, and the Cancel dismiss button is
                // removed by passing null, so the dialog offers a single closing action.
                TextButton(onClick = onDismiss) { Text("Done", color = FitAccent) }
            } else {
                // Disabled while sending, so repeated taps cannot queue extra reset requests from
                // this button.
                TextButton(
                    onClick = { viewModel.sendPasswordReset(resetEmail) },
                    enabled = !viewModel.isSendingReset
                ) {
                    // The spinner takes the label's place inside the button for as long as
                    // isSendingReset stays true.
                    if (viewModel.isSendingReset) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = FitAccent)
                    } else {
                        Text("Send link", color = FitAccent)
                    }
                }
            }
        },
        dismissButton = if (sent) null else {
            { TextButton(onClick = onDismiss) { Text("Cancel") } }
        },
        containerColor = FitSurface
    )
}

/**
 * The clip comes before the background so the warning tint (the warning colour at alpha 0.14)
 * fills a rounded shape rather than a sharp rectangle. The icon is decorative, and the text
 * carries the meaning.
 */
@Composable
private fun SignedOutBanner(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(FitShapes.medium)
            .background(FitWarning.copy(alpha = 0.14f))
            .padding(FitSpacing.m),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.PhonelinkErase,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FitWarning
        )
        Spacer(Modifier.width(FitSpacing.m))
        Text(message, style = FitType.caption, color = FitTextPrimary)
    }
}

/**
 * Top alignment keeps the info icon level with the first line when the resource text wraps onto
 * its second line.
 */
@Composable
private fun EmailSignInNote() {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.Info, null, modifier = Modifier.size(16.dp), tint = FitTextSecondary)
        Spacer(Modifier.width(FitSpacing.s))
        Text(
            text = stringResource(R.string.sign_in_email_note),
            style = FitType.caption,
            color = FitTextSecondary,
            // Cap to 2 lines.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The two dividers each take weight 1f, so they split the width left after the padded label
 * equally and keep "or" centred.
 */
@Composable
private fun OrDivider(modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = FitBorder)
        Text("or", style = FitType.caption, color = FitTextSecondary, modifier = Modifier.padding(horizontal = FitSpacing.m))
        HorizontalDivider(modifier = Modifier.weight(1f), color = FitBorder)
    }
}

/**
 * rememberHapticClick returns a wrapper that is applied to onClick. The fill, stroke and text
 * colours are switched only by the palette's isDark flag and ignore the app's accent colours.
 * Setting the disabled colours equal to the enabled ones keeps the button from greying out while
 * another sign-in is busy.
 */
@Composable
private fun GoogleSignInButton(loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val click = rememberHapticClick()
    // Google-branded colours, independent of the app palette.
    val dark = LocalFitPalette.current.isDark
    val brandFill = if (dark) Color(0xFF131314) else Color.White
    val brandStroke = if (dark) Color(0xFF8E918F) else Color(0xFF747775)
    val brandText = if (dark) Color(0xFFE3E3E3) else Color(0xFF1F1F1F)
    OutlinedButton(
        onClick = click(onClick),
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = FitShapes.pill,
        border = BorderStroke(1.dp, brandStroke),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = brandFill,
            contentColor = brandText,
            // Disabled keeps the same colours.
            disabledContainerColor = brandFill,
            disabledContentColor = brandText
        )
    ) {
        // Only the leading graphic swaps between spinner and logo. Both are 20dp, so the label
        // does not shift when loading starts.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = brandText)
        } else {
            Image(
                painter = painterResource(R.drawable.ic_google_g),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        Spacer(Modifier.width(FitSpacing.m))
        Text("Continue with Google", style = FitType.body.copy(fontWeight = FontWeight.Medium))
    }
}

/**
 * One icon tile and one line of text. The tint is passed through to IconTile so each benefit can
 * use its own theme colour.
 */
@Composable
private fun Benefit(icon: ImageVector, tint: Color, text: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconTile(icon = icon, tint = tint)
        Spacer(Modifier.width(FitSpacing.m))
        Text(text, style = FitType.body, color = FitTextPrimary)
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. If it hits a
 * Context that is neither an Activity nor a wrapper, it returns null. For example, an Activity
 * inside one theme wrapper is found on the second pass through the loop, while a plain application
 * context returns null on the first.
 */
private fun findActivity(context: Context): Activity? {
    var c: Context = context
    while (c !is Activity) {
        if (c !is ContextWrapper) return null
        c = c.baseContext
    }
    return c as Activity
}
