package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.PhotoViewer
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.levels.HowXpWorksSheet
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.whatsnew.ReleaseNote

@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    security: SignInSecurityViewModel,
    onDetailsClick: () -> Unit,
    onAchievementsClick: () -> Unit,
    onDailyGoalsClick: () -> Unit,
    onUnitsClick: () -> Unit,
    onAppearanceClick: () -> Unit,
    onSignedOut: () -> Unit,
    onMyExercisesClick: () -> Unit = {},
    onRouteClick: () -> Unit = {},
    onLockerClick: () -> Unit = {},
    whatsNew: ReleaseNote? = null,
    onWhatsNewClick: () -> Unit = {},
    onShowTipsAgain: (() -> Unit)? = null,
    pickUsername: PickUsernamePrompt? = null,
    onFriendsClick: (() -> Unit)? = null,
) {
    val uiState by viewModel.uiState.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val account by viewModel.account.collectAsState()
    val photoBusy by viewModel.photoBusy.collectAsState()
    // These flags use remember, not rememberSaveable, so an open prompt closes after a
    // configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    // Once the account is signed out, hand control back to the caller.
    LaunchedEffect(account) {
        // Keyed on account, so onSignedOut runs once each time account changes to SIGNED_OUT, not
        // on every recomposition.
        if (account == AccountAction.SIGNED_OUT) onSignedOut()
    }

    val settings = LocalAppSettings.current
    val units = settings.unitSystem
    var confirmSignOut by remember { mutableStateOf(false) }
    val profile = uiState.profile
    // Falls back to the placeholder both while profile is still null and when the stored name is
    // blank.
    val name = profile?.fullName?.takeIf { it.isNotBlank() } ?: "Your profile"
    var photoSheet by remember { mutableStateOf(false) }
    var viewPhoto by remember { mutableStateOf(false) }
    val snackbar = com.obdero.fitnessapp.ui.design.LocalSnackbarHostState.current
    // The scope and snackbar are shared by the photo callbacks and the list items so their
    // messages land in the same host.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var showHowXp by remember { mutableStateOf(false) }
    // The sheet is composed only while showHowXp is true, and its close callback clears the flag.
    if (showHowXp) com.obdero.fitnessapp.ui.levels.HowXpWorksSheet { showHowXp = false }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = com.obdero.fitnessapp.ui.design.screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        // Each sheet and dialog flag is passed as a setter lambda, so this screen keeps owning
        // that state while the list items open and close them.
        profileContent(
            pickUsername, onFriendsClick, whatsNew, onShowTipsAgain, uiState,
            onDetailsClick, name, photoBusy, { viewPhoto = it }, { photoSheet = it }, { showHowXp = it },
            onRouteClick, onLockerClick,
            units, onAchievementsClick, onDailyGoalsClick, onMyExercisesClick,
            settings, onUnitsClick, onAppearanceClick, viewModel, syncState,
            onWhatsNewClick, scope, snackbar, security, account, { confirmSignOut = it }, { confirmDelete = it },
        )
    }

    // Full-size photo preview.
    profile?.photoJpeg?.let { jpeg ->
        if (viewPhoto) com.obdero.fitnessapp.ui.design.PhotoViewer(jpeg) { viewPhoto = false }
    }

    // Always composed. Visibility follows photoSheet through open, and hasPresence of a photo
    // follows profile.photoJpeg, which is false while profile is null.
    ProfilePhotoEditor(
        open = photoSheet,
        hasPhoto = profile?.photoJpeg != null,
        onDismiss = { photoSheet = false },
        onPicked = { bitmap, w, h, bg -> onPhotoPicked(viewModel, scope, snackbar, bitmap, w, h, bg) },
        onRemove = viewModel::removePhoto,
        onMessage = { showSnack(scope, snackbar, it) },
        onShareChanged = { opting -> onPhotoShareToggled(viewModel, opting) },
    )

    // This local flag covers only the first prompt. Any follow-up, such as the unsynced warning,
    // comes from account.
    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out?",
            message = "Your latest changes are backed up first, then this phone's copy is removed. " +
                "Everything comes back when you sign in again, on this phone or another.",
            confirmLabel = "Sign out",
            onConfirm = { confirmSignOutNow(viewModel, { confirmSignOut = it }) },
            onDismiss = { dismissSignOut { confirmSignOut = it } },
            destructive = true,
        )
    }
    // The "some changes didn't back up" warning mid-sign-out (offline).
    if (account == AccountAction.UNSYNCED) {
        ConfirmDialog(
            title = "Some changes aren't backed up",
            message = "Some changes haven't been backed up (you seem to be offline). " +
                "Sign out anyway? Those changes will be lost.",
            confirmLabel = "Sign out anyway",
            onConfirm = viewModel::signOutAnyway,
            onDismiss = viewModel::dismissAccountDialog,
            destructive = true,
        )
    }
    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete all your TheODU data?",
            message = "This removes your history, stats, goals, achievements and backup from this " +
                "phone and the cloud. It can't be undone.",
            confirmLabel = "Delete everything",
            onConfirm = { confirmDeleteNow(viewModel, { confirmDelete = it }) },
            onDismiss = { dismissDelete { confirmDelete = it } },
            destructive = true,
        )
    }
    // Re-confirm your identity, then delete.
    if (account == AccountAction.CONFIRM_IDENTITY) {
        // These flows are collected only while the identity dialog is shown and stop when account
        // moves on.
        val securityState by security.state.collectAsState()
        val confirming by viewModel.confirmingIdentity.collectAsState()
        val identityError by viewModel.identityError.collectAsState()
        ConfirmIdentityDialog(
            hasPassword = securityState.hasPassword,
            confirmingIdentity = confirming,
            identityError = identityError,
            onGoogle = viewModel::confirmDeleteWithGoogle,
            onPassword = viewModel::confirmDeleteWithPassword,
            onSkip = viewModel::skipAccountDelete,
        )
    }
    // Cloud deletion couldn't reach the server — say so.
    if (account == AccountAction.DELETE_FAILED) {
        // Confirm and dismiss both call dismissAccountDialog, so OK and tapping outside behave the
        // same.
        ConfirmDialog(
            title = "Couldn't reach the server",
            message = "Couldn't reach the server. Your data on this phone is deleted; the backup will be deleted next time you're online.",
            confirmLabel = "OK",
            onConfirm = viewModel::dismissAccountDialog,
            onDismiss = viewModel::dismissAccountDialog,
        )
    }
}

/** Re-confirm identity before deleting: Google or your password. */
@Composable
private fun ConfirmIdentityDialog(
    hasPassword: Boolean,
    confirmingIdentity: Boolean,
    identityError: String?,
    onGoogle: (android.content.Context) -> Unit,
    onPassword: (String) -> Unit,
    onSkip: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Held by remember inside the dialog, so the typed password is dropped once the dialog leaves
    // composition and starts empty the next time it opens.
    var password by remember { mutableStateOf("") }
    // Only the Delete button reads this. With a password it needs a non-empty entry and no check
    // in flight. Without one, only the in-flight check matters.
    val canContinue = if (hasPassword) password.isNotEmpty() && !confirmingIdentity else !confirmingIdentity

    // Back press and outside taps do nothing, so the dialog closes only through Google, password
    // or skip, each of which goes to the view model.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { /* deliberate choice required */ },
        title = { androidx.compose.material3.Text("Confirm it's you") },
        text = {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
                androidx.compose.material3.Text(
                    if (hasPassword) "Enter your password to delete your cloud backup."
                    else "Sign in again with Google to delete your cloud backup.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (hasPassword) {
                    androidx.compose.material3.OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { androidx.compose.material3.Text("Password") },
                        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Password,
                            imeAction = androidx.compose.ui.text.input.ImeAction.Done),
                        keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { onPassword(password) }),
                        singleLine = true, isError = identityError != null,
                        supportingText = identityError?.let { err -> { androidx.compose.material3.Text(err) } },
                        modifier = Modifier.fillMaxWidth())
                }
                // The spinner shows for exactly as long as every button is disabled.
                if (confirmingIdentity) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            }
        },
        confirmButton = {
            if (hasPassword) {
                androidx.compose.material3.TextButton(onClick = { onPassword(password) }, enabled = canContinue) {
                    androidx.compose.material3.Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            } else {
                // Google and skip are the only ways out when there is no password, and both lock
                // while a check runs.
                androidx.compose.foundation.layout.Column {
                    androidx.compose.material3.TextButton(onClick = { onGoogle(ctx) }, enabled = !confirmingIdentity) {
                        androidx.compose.material3.Text("Sign in with Google", color = MaterialTheme.colorScheme.error)
                    }
                    androidx.compose.material3.TextButton(onClick = onSkip, enabled = !confirmingIdentity) {
                        androidx.compose.material3.Text("Skip — delete on this phone, purge the cloud later")
                    }
                }
            }
        },
        dismissButton = {
            if (hasPassword) {
                // With a password, the Google and skip choices sit in the dismiss slot beside
                // Delete. Without one, they take the confirm slot and this slot stays empty.
                androidx.compose.foundation.layout.Column {
                    androidx.compose.material3.TextButton(onClick = { onGoogle(ctx) }, enabled = !confirmingIdentity) {
                        androidx.compose.material3.Text("Sign in with Google instead")
                    }
                    androidx.compose.material3.TextButton(onClick = onSkip, enabled = !confirmingIdentity) {
                        androidx.compose.material3.Text("Skip — delete on this phone, purge the cloud later")
                    }
                }
            }
        },
    )
}
