/*
 * Renders the profile tab as a scrolling list with dialogs and sheets layered over it. The list
 * holds the user's header, metric tiles, level cards, navigation rows and account actions.
 * ProfileScreen collects the view model's flows and keeps the dialog and sheet flags in remembered
 * state. It passes both into profileContent, which emits one lazy item per row. Rows cannot write
 * those flags themselves, so they receive setter lambdas such as { confirmSignOut = it } and call
 * small helpers that flip them. The view model's AccountAction value drives the account flow: it
 * picks which account dialog shows, which row shows a spinner, and when onSignedOut fires.
 */
package com.obdero.fitnessapp.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.TipsAndUpdates
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.tips.FeatureTip
import com.obdero.fitnessapp.tips.FeatureTipAnchor
import com.obdero.fitnessapp.ui.design.Avatar
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.design.PhotoViewer
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.levels.HowXpWorksSheet
import com.obdero.fitnessapp.ui.levels.LevelCard
import com.obdero.fitnessapp.ui.levels.LocalLevelStatus
import com.obdero.fitnessapp.ui.levels.RouteAndLockerCards
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.whatsnew.ReleaseNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the screen-local flags for the photo sheet, photo viewer, XP sheet and the two first-step
 * confirm dialogs, then lays out the list followed by the overlays. The plain callbacks default to
 * no-ops. The nullable ones (pickUsername, onFriendsClick, whatsNew, onShowTipsAgain) remove their
 * row entirely when null.
 */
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
    // Each collectAsState turns a view-model flow into Compose state, so a new value recomposes
    // only the parts of the screen that read it.
    val uiState by viewModel.uiState.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val account by viewModel.account.collectAsState()
    val photoBusy by viewModel.photoBusy.collectAsState()
    // Local flag for the first delete confirmation only; the identity and failure dialogs that
    // follow are driven by account instead.
    var confirmDelete by remember { mutableStateOf(false) }
    // Once the account is signed out, hand control back to the caller.
    LaunchedEffect(account) {
        // The effect is keyed on account, so it restarts on every account change and calls
        // onSignedOut only when the new value is SIGNED_OUT.
        if (account == AccountAction.SIGNED_OUT) onSignedOut()
    }

    // App settings come from a composition local; only the unit system is pulled out here, and the
    // whole settings object goes to the units and appearance rows.
    val settings = LocalAppSettings.current
    val units = settings.unitSystem
    var confirmSignOut by remember { mutableStateOf(false) }
    val profile = uiState.profile
    // A null profile, a null full name and a blank full name all fall back to "Your profile",
    // which is also the name the Avatar receives.
    val name = profile?.fullName?.takeIf { it.isNotBlank() } ?: "Your profile"
    var photoSheet by remember { mutableStateOf(false) }
    var viewPhoto by remember { mutableStateOf(false) }
    // The snackbar host and the composition-bound scope are handed to non-composable helpers that
    // need to show messages from click handlers.
    val snackbar = com.obdero.fitnessapp.ui.design.LocalSnackbarHostState.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var showHowXp by remember { mutableStateOf(false) }
    // The XP explainer sheet exists only while the flag is set; its dismiss callback clears the
    // flag.
    if (showHowXp) com.obdero.fitnessapp.ui.levels.HowXpWorksSheet { showHowXp = false }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = com.obdero.fitnessapp.ui.design.screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        // Arguments are positional, and several share a type, such as the () -> Unit callbacks and
        // the (Boolean) -> Unit setters. Reordering them here or in profileContent still compiles
        // but wires rows to the wrong action.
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

    // The editor opens its sheet from photoSheet, and hasPhoto tells it whether a stored photo
    // exists to remove. Cropped results go to onSavePhoto and errors go to a snackbar. onBusy
    // writes photoBusy, which shows a spinner over the avatar and makes taps on it ignored.
    ProfilePhotoEditor(
        sheetOpen = photoSheet,
        hasPhoto = profile?.photoJpeg != null,
        onDismissSheet = { photoSheet = false },
        onCropped = { bitmap, left, top, size -> onSavePhoto(viewModel, scope, snackbar, bitmap, left, top, size) },
        onRemove = viewModel::removePhoto,
        onError = { showSnackbarMessage(scope, snackbar, it) },
        onBusy = { setPhotoBusy(viewModel, it) },
    )

    // Confirming hides this dialog and starts viewModel.signOut. Any later step, such as the
    // UNSYNCED warning below, comes from the account state rather than from this flag.
    if (confirmSignOut) {
        ConfirmDialog(
            title = "Sign out?",
            message = "Your latest changes are backed up first, then this phone's copy is removed. " +
                "Everything comes back when you sign in again, on this phone or another.",
            confirmLabel = "Sign out",
            onConfirm = { signOutAndClose(viewModel) { confirmSignOut = it } },
            onDismiss = { dismissSignOut { confirmSignOut = it } },
            destructive = true,
        )
    }
    // The "some changes didn't back up" warning mid-sign-out (offline).
    if (account == AccountAction.UNSYNCED) {
        // Both buttons hand the decision to the view model, and the dialog stays up for as long as
        // account remains UNSYNCED.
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
    // Confirming hides this dialog and calls deleteMyData. The later stages (CONFIRM_IDENTITY,
    // DELETING, DELETE_FAILED) come back through account.
    if (confirmDelete) {
        ConfirmDialog(
            title = "Delete all your TheODU data?",
            message = "This removes your history, stats, goals, achievements and backup from this " +
                "phone and the cloud. It can't be undone.",
            confirmLabel = "Delete everything",
            onConfirm = { deleteAndClose(viewModel) { confirmDelete = it } },
            onDismiss = { dismissDelete { confirmDelete = it } },
            destructive = true,
        )
    }
    // Re-confirm your identity, then delete.
    if (account == AccountAction.CONFIRM_IDENTITY) {
        // These flows are collected only while this branch is composed, that is while the identity
        // dialog is showing. securityState.hasPassword chooses between the password form and the
        // Google-only form.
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
        // Both buttons dismiss through the view model, so tapping outside the dialog acknowledges
        // the message exactly as OK does.
        ConfirmDialog(
            title = "Couldn't reach the server",
            message = "Couldn't reach the server. Your data on this phone is deleted; the backup will be deleted next time you're online.",
            confirmLabel = "OK",
            onConfirm = viewModel::dismissAccountDialog,
            onDismiss = viewModel::dismissAccountDialog,
        )
    }
}

/** The profile list: header, metrics, level, tiles, settings rows and the account actions. */
private fun androidx.compose.foundation.lazy.LazyListScope.profileContent(
    pickUsername: PickUsernamePrompt?,
    onFriendsClick: (() -> Unit)?,
    whatsNew: ReleaseNote?,
    onShowTipsAgain: (() -> Unit)?,
    uiState: ProfileUiState,
    onDetailsClick: () -> Unit,
    name: String,
    photoBusy: Boolean,
    viewPhoto: (Boolean) -> Unit,
    photoSheet: (Boolean) -> Unit,
    showHowXp: (Boolean) -> Unit,
    onRouteClick: () -> Unit,
    onLockerClick: () -> Unit,
    units: UnitSystem,
    onAchievementsClick: () -> Unit,
    onDailyGoalsClick: () -> Unit,
    onMyExercisesClick: () -> Unit,
    settings: AppSettings,
    onUnitsClick: () -> Unit,
    onAppearanceClick: () -> Unit,
    viewModel: ProfileViewModel,
    syncState: SyncUiState,
    onWhatsNewClick: () -> Unit,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    security: SignInSecurityViewModel,
    account: AccountAction,
    confirmSignOut: (Boolean) -> Unit,
    confirmDelete: (Boolean) -> Unit,
) {
    // ProfileHeader is declared on ColumnScope, so a lazy item can only call it from inside a
    // Column.
    item { Column { ProfileHeader(onDetailsClick, name, photoBusy, uiState, viewPhoto, photoSheet) } }
    // The card appears only when a prompt is supplied; a profile without a username passes an
    // empty string.
    if (pickUsername != null) item { PickUsernameCard(uiState.profile?.username ?: "", pickUsername) }
    item { metricsItem(units, onAchievementsClick, uiState) }
    item { levelsTipItem(showHowXp) }
    item { routeAndLockerItem(onRouteClick, onLockerClick) }
    item { profileDetailsItem(onDetailsClick) }
    item { achievementsItem(onAchievementsClick, uiState) }
    item { dailyGoalsItem(onDailyGoalsClick) }
    item { myExercisesItem(onMyExercisesClick) }
    // Optional rows such as Friends, What's new and Show tips again are added only when their
    // callback or data is non-null, so the list length varies.
    if (onFriendsClick != null) item { friendsItem(onFriendsClick) }
    item { unitsItem(units, settings, onUnitsClick) }
    item { appearanceItem(settings, onAppearanceClick) }
    item { backupSyncItem(viewModel, syncState) }
    if (whatsNew != null) item { whatsNewItem(whatsNew, onWhatsNewClick) }
    if (onShowTipsAgain != null) item { showTipsItem(onShowTipsAgain, scope, snackbar) }
    // The security section, sign-out and delete rows always come last, in that order.
    item { securityItem(security, scope, snackbar) }
    item { signOutItem(account, confirmSignOut) }
    item { deleteDataItem(account, confirmDelete) }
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
    // The Context is read during composition because onGoogle needs one, and the button handlers
    // run outside composition where LocalContext cannot be read.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var password by remember { mutableStateOf("") }
    // In the password form, Delete needs a non-empty entry and no check in flight: an empty
    // password gives false, while "x" with confirmingIdentity false gives true. Without a password
    // only the in-flight check applies, though the value is read only in the password form.
    val canContinue = if (hasPassword) password.isNotEmpty() && !confirmingIdentity else !confirmingIdentity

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
                // The keyboard's Done action calls onPassword with the current text, the same call
                // the Delete button makes.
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
                // A small centered spinner shows while the view model is checking the identity.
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
                // In the password form, the confirm slot holds Delete and the dismiss slot holds
                // the Google and Skip alternatives. In the Google form, both buttons sit in the
                // confirm slot and the dismiss slot stays empty, so Skip is offered either way.
                androidx.compose.material3.TextButton(onClick = { onPassword(password) }, enabled = canContinue) {
                    androidx.compose.material3.Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            } else {
                androidx.compose.foundation.layout.Column {
                    // Every button is disabled while confirmingIdentity is true, so a second
                    // attempt cannot be started mid-check.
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

/**
 * Tapping the avatar opens the photo sheet through openPhotoSheet, which ignores the tap while
 * photoBusy is set. The text column shows the name, the level line, and the email and join date
 * when they exist. The edit button shares onDetailsClick with the Profile details row.
 */
@Composable
private fun ColumnScope.ProfileHeader(
    onDetailsClick: () -> Unit,
    name: String,
    photoBusy: Boolean,
    state: ProfileUiState,
    viewPhoto: (Boolean) -> Unit,
    photoSheet: (Boolean) -> Unit,
) {
    // The level status comes from a composition local and is read once here for both the avatar
    // frame and the level line.
    val status = LocalLevelStatus.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(contentAlignment = Alignment.Center) {
            // Viewing the photo is only offered once a photo exists.
            Avatar(
                name = name,
                photoJpeg = state.profile?.photoJpeg,
                size = 64.dp,
                contentDescription = if (state.profile?.photoJpeg != null) "Profile photo" else "Add a profile photo",
                onClickLabel = "Change photo",
                onClick = { openPhotoSheet(photoBusy, photoSheet) },
                onLongClick = if (state.profile?.photoJpeg != null) {
                    { openPhotoViewer(viewPhoto) }
                } else {
                    null
                },
                frame = status.frame,
                level = if (status.progress.backfillDone) status.level else null,
            )
            // Drawn in the same centered Box, so the spinner sits over the avatar while a photo
            // operation runs.
            if (photoBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = FitAccent,
                    strokeWidth = 3.dp,
                )
            }
        }
        Spacer(Modifier.width(FitSpacing.L))
        // weight(1f) gives the text column all the leftover width, which keeps the edit button
        // pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Text(name, color = FitTextPrimary, style = FitType.h3)
            Text("Level ${status.level} · ${status.title}", color = FitAccent, style = FitType.label)
            // Each of these two lines is omitted when its value is null; memberSince is rendered
            // through FitDates.monthYear as a month and year.
            state.email?.let { Text(it, color = FitTextSecondary, style = FitType.caption) }
            state.memberSince?.let { Text("Active since ${FitDates.monthYear(it)}", color = FitTextSecondary, style = FitType.caption) }
        }
        HeaderIconButton(
            icon = Icons.Outlined.Edit,
            contentDescription = "Edit profile",
            onClick = onDetailsClick,
        )
    }
}

/** Opens the profile-photo sheet — a no-op while a photo operation is busy. */
private fun openPhotoSheet(photoBusy: Boolean, photoSheet: (Boolean) -> Unit) {
    // While a photo save or removal is running the tap does nothing, so the sheet cannot be
    // reopened mid-operation.
    if (!photoBusy) photoSheet(true)
}

/** Opens the full profile-photo viewer. */
private fun openPhotoViewer(viewPhoto: (Boolean) -> Unit) { viewPhoto(true) }

/** Level card wrapped in the Levels feature-tip anchor. */
@Composable
private fun LazyItemScope.levelsTipItem(showHowXp: (Boolean) -> Unit) {
    // The tip identified by FeatureTip.LEVELS is anchored around the level card, whose "how XP
    // works" action sets the screen's showHowXp flag.
    FeatureTipAnchor(FeatureTip.LEVELS) { levelsTipContent(showHowXp) }
}

@Composable
private fun levelsTipContent(showHowXp: (Boolean) -> Unit) {
    // LevelCard reads the same LocalLevelStatus value as the header, so both always show the same
    // level.
    LevelCard(status = LocalLevelStatus.current, onHowXp = { showHowXpTip(showHowXp) })
}

private fun showHowXpTip(showHowXp: (Boolean) -> Unit) { showHowXp(true) }

@Composable
private fun LazyItemScope.routeAndLockerItem(onRouteClick: () -> Unit, onLockerClick: () -> Unit) {
    // The route and locker cards take the shared level status and only forward their taps to the
    // caller.
    RouteAndLockerCards(
        status = LocalLevelStatus.current,
        onRoute = onRouteClick,
        onLocker = onLockerClick,
    )
}

@Composable
private fun LazyItemScope.metricsItem(units: UnitSystem, onAchievementsClick: () -> Unit, state: ProfileUiState) {
    // IntrinsicSize.Max, combined with fillMaxHeight on each tile, makes all three tiles as tall
    // as the tallest one, and weight(1f) splits the width equally.
    Row(
        modifier = Modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        MetricTile(
            value = state.sessionCount.toString(),
            label = if (state.sessionCount == 1) "Session" else "Sessions",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.FitnessCenter,
            tint = FitAccent,
        )
        MetricTile(
            value = Units.distance(state.totalDistanceMeters, units),
            label = "Distance",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.Route,
            tint = FitInfo,
        )
        // Only the badge tile takes a click; it opens achievements, the same as the Achievements
        // row.
        MetricTile(
            value = state.badgesUnlocked.toString(),
            label = if (state.badgesUnlocked == 1) "Badge" else "Badges",
            modifier = Modifier.weight(1f).fillMaxHeight(),
            icon = Icons.Outlined.EmojiEvents,
            tint = FitWarning,
            onClick = onAchievementsClick,
        )
    }
}

@Composable
private fun LazyItemScope.profileDetailsItem(onDetailsClick: () -> Unit) {
    // This row shares onDetailsClick with the header's edit button.
    ListRow(
        icon = Icons.Outlined.Badge,
        iconTint = FitAccent,
        title = "Profile details",
        subtitle = "Name, body and water goal",
        onClick = onDetailsClick,
    )
}

@Composable
private fun LazyItemScope.achievementsItem(onAchievementsClick: () -> Unit, state: ProfileUiState) {
    // The locked count is derived: with badgesTotal 20 and badgesUnlocked 5 the subtitle reads "5
    // unlocked · 15 locked".
    ListRow(
        icon = Icons.Outlined.EmojiEvents,
        iconTint = FitWarning,
        title = "Achievements",
        subtitle = "${state.badgesUnlocked} unlocked · ${state.badgesTotal - state.badgesUnlocked} locked",
        onClick = onAchievementsClick,
    )
}

@Composable
private fun LazyItemScope.dailyGoalsItem(onDailyGoalsClick: () -> Unit) {
    ListRow(
        icon = Icons.Outlined.Flag,
        iconTint = FitSuccess,
        title = "Today's Goals",
        subtitle = "Daily movement targets",
        onClick = onDailyGoalsClick,
    )
}

@Composable
private fun LazyItemScope.myExercisesItem(onMyExercisesClick: () -> Unit) {
    // Positional arguments follow ListRow's icon, tint, title and subtitle order, which the named
    // calls above use.
    ListRow(
        Icons.Outlined.FitnessCenter,
        fitError,
        "My exercises",
        "The strength exercises you made",
        onClick = onMyExercisesClick
    )
}

@Composable
private fun LazyItemScope.friendsItem(onFriendsClick: () -> Unit) {
    ListRow(
        Icons.Outlined.Group,
        fitInfo,
        "Friends",
        "Requests, your code and your friends",
        onClick = onFriendsClick
    )
}

@Composable
private fun LazyItemScope.unitsItem(
    units: UnitSystem,
    settings: AppSettings,
    onUnitsClick: () -> Unit,
) {
    // The if expression is the last operand of the concatenation, so the subtitle reads "<units
    // label> · Larger controls" or "<units label> · Standard controls".
    ListRow(
        Icons.Outlined.Accessibility,
        fitInfo,
        "Units & accessibility",
        units.label + " · " + if (settings.largerControls) "Larger controls" else "Standard controls",
        onClick = onUnitsClick
    )
}

@Composable
private fun LazyItemScope.appearanceItem(
    settings: AppSettings,
    onAppearanceClick: () -> Unit,
) {
    // The accent is resolved against the running device's API level. substringBefore(" (") keeps
    // only the text before " (", so a label such as "Blue (system)" becomes "Blue", and a label
    // without " (" is kept whole before " accent" is appended.
    ListRow(
        Icons.Outlined.Palette,
        fitAccent,
        "Appearance",
        settings.themeMode.label + " theme · " +
            settings.accent.resolved(Build.VERSION.SDK_INT).label.substringBefore(" ("
            ) + " accent",
        onClick = onAppearanceClick
    )
}

@Composable
private fun LazyItemScope.backupSyncItem(
    viewModel: ProfileViewModel,
    sync: SyncUiState,
) {
    // Only sync.failed switches to the offline cloud in the error color; syncing and never-synced
    // states keep the done cloud in the success color.
    val unavailable = sync.failed
    val icon = if (unavailable) Icons.Outlined.CloudOff else Icons.Outlined.CloudDone
    val iconTint = if (unavailable) fitError else fitSuccess
    val subtitle = syncSummary(sync)
    // Remembered per view model, so ListRow receives the same function reference on every
    // recomposition. A tap calls syncNow whatever the current sync state is.
    val onClick = remember(viewModel) { viewModel::syncNow }
    ListRow(
        icon,
        iconTint,
        "Backup & sync",
        subtitle,
        onClick = onClick,
        trailing = {
            // Reads the sync state here so the trailing slot follows it on its own.
            if (sync.syncing) {
                // The spinner replaces the "Sync now" label for as long as sync.syncing is true.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = fitAccent,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    "Sync now",
                    style = FitType.label,
                    color = fitAccent
                )
            }
        }
    )
}

@Composable
private fun LazyItemScope.whatsNewItem(
    whatsNew: ReleaseNote,
    onWhatsNewClick: () -> Unit,
) {
    // The subtitle is the release note's version name prefixed with "Version ".
    ListRow(
        Icons.Outlined.NewReleases,
        fitAccent,
        "What's new",
        "Version " + whatsNew.versionName,
        onClick = onWhatsNewClick
    )
}

@Composable
private fun LazyItemScope.showTipsItem(
    onShowTipsAgain: () -> Unit,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The click lambda is remembered and keyed on all three inputs, so it is rebuilt only when one
    // of them changes.
    val onClick = remember(onShowTipsAgain, scope, snackbar) {
        {
            showTipsAgain(onShowTipsAgain, scope, snackbar)
        }
    }
    ListRow(
        Icons.Outlined.TipsAndUpdates,
        fitInfo,
        "Show tips again",
        "The one-time tips on Route, streak and levels",
        onClick = onClick,
        trailing = {
            Text(
                "Reset",
                style = FitType.label,
                color = fitAccent
            )
        }
    )
}

/**
 * Runs the reset callback at once, then shows the confirmation snackbar in a coroutine, because
 * showing a snackbar suspends.
 */
private fun showTipsAgain(
    onShowTipsAgain: () -> Unit,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    onShowTipsAgain()
    scope.launch { showTipsAgainSnackbar(snackbar) }
}

@Composable
private fun LazyItemScope.securityItem(
    security: SignInSecurityViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // SignInSecuritySection reports messages as plain strings; this remembered adapter turns each
    // one into a snackbar through the screen scope.
    val onMessage = remember(scope, snackbar) {
        { message: String ->
            showSecurityMessage(scope, snackbar, message)
        }
    }
    SignInSecuritySection(security, onMessage)
}

private fun showSecurityMessage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    // showSnackbar suspends until the message is dismissed, so each message gets its own
    // coroutine. SnackbarHostState shows one at a time, so close messages appear in turn.
    scope.launch { snackbar.showSnackbar(message) }
}

@Composable
private fun LazyItemScope.signOutItem(
    account: AccountAction,
    confirmSignOut: (Boolean) -> Unit,
) {
    // While account is BACKING_UP, the row adds a progress subtitle and a trailing spinner; in
    // every other state the subtitle is null.
    val backingUp = account == AccountAction.BACKING_UP
    ListRow(
        icon = Icons.AutoMirrored.Outlined.Logout,
        iconTint = fitTextSecondary,
        title = "Sign out",
        subtitle = if (backingUp) "Backing up your latest changes…" else null,
        onClick = remember { { confirmSignOut(true) } },
        trailing = {
            if (account == AccountAction.BACKING_UP) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = fitAccent,
                    strokeWidth = 2.dp,
                )
            }
        },
    )
}

@Composable
private fun LazyItemScope.deleteDataItem(
    account: AccountAction,
    confirmDelete: (Boolean) -> Unit,
) {
    // While account is DELETING, the subtitle changes to "Deleting…" and a spinner in the error
    // color appears.
    val deleting = account == AccountAction.DELETING
    ListRow(
        icon = Icons.Outlined.DeleteForever,
        iconTint = fitError,
        title = "Delete my data",
        titleColor = fitError,
        subtitle = if (deleting) "Deleting…" else "Erase your backup and this phone's copy",
        onClick = remember { { confirmDelete(true) } },
        trailing = {
            if (account == AccountAction.DELETING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = fitError,
                    strokeWidth = 2.dp,
                )
            }
        },
    )
}

private fun dismissViewPhoto(viewPhoto: (Boolean) -> Unit) = viewPhoto(false)

private fun dismissPhotoSheet(photoSheet: (Boolean) -> Unit) = photoSheet(false)

/**
 * Forwards the bitmap and the crop given as left, top and a single size to savePhoto. Any message
 * savePhoto reports is shown as a snackbar launched in the screen scope.
 */
private fun onSavePhoto(
    viewModel: ProfileViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    bitmap: Bitmap,
    left: Int,
    top: Int,
    size: Int,
) =
    viewModel.savePhoto(bitmap, left, top, size) { scope.launch { snackbar.showSnackbar(it) } }

/**
 * Used for photo editor errors; the message is shown from a coroutine because the snackbar call
 * suspends.
 */
private fun showSnackbarMessage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    scope.launch { showProfileSnackbar(snackbar, message) }
}

/**
 * Writes the view model's photoBusy directly. The screen collects this same value, so setting it
 * true shows the avatar spinner and makes openPhotoSheet ignore taps until it is set back to
 * false.
 */
private fun setPhotoBusy(viewModel: ProfileViewModel, busy: Boolean) {
    viewModel.photoBusy.value = busy
}

/**
 * Both steps run in the same click, so the confirm dialog is gone on the next frame, and whatever
 * dialog follows is chosen by the account state.
 */
private fun signOutAndClose(viewModel: ProfileViewModel, confirmSignOut: (Boolean) -> Unit) {
    confirmSignOut(false)
    viewModel.signOut()
}

private fun dismissSignOut(confirmSignOut: (Boolean) -> Unit) =
    confirmSignOut(false)

/**
 * Same order as sign-out: hide the first confirm, then hand over to the view model, whose account
 * state drives the identity, progress and failure steps.
 */
private fun deleteAndClose(viewModel: ProfileViewModel, confirmDelete: (Boolean) -> Unit) {
    confirmDelete(false)
    viewModel.deleteMyData()
}

private fun dismissDelete(confirmDelete: (Boolean) -> Unit) =
    confirmDelete(false)

/** One line: the sync status and how many changes are still queued. */
private fun syncSummary(sync: SyncUiState, now: Long = System.currentTimeMillis()): String {
    val ago =
        when {
            // Precedence is syncing, then failed, then never synced, then elapsed time, so a
            // failed state never shows a "Synced … ago" time.
            sync.syncing -> "Syncing…"
            sync.failed -> "Couldn't sync — check your connection"
            sync.lastSyncedAt == null -> "Not synced yet"
            else -> {
                // Integer division rounds down: a diff of 150_000 ms gives 150_000 / 60_000 = 2,
                // so "Synced 2 min ago", and 7_200_000 gives "Synced 2 h ago". A lastSyncedAt
                // later than now gives a negative diff, which reads "Synced just now". From one
                // day on, only the month and year are shown.
                val diff = now - sync.lastSyncedAt
                when {
                    diff < 60_000L -> "Synced just now"
                    diff < 3_600_000L -> "Synced ${diff / 60_000L} min ago"
                    diff < 86_400_000L -> "Synced ${diff / 3_600_000L} h ago"
                    else -> "Synced ${FitDates.monthYear(sync.lastSyncedAt)}"
                }
            }
        }
    // 0 and 1 have their own wording; every other count, including any negative value, uses the
    // plural form.
    val queued =
        when (sync.pendingCount) {
            0 -> "all backed up"
            1 -> "1 change waiting"
            else -> "${sync.pendingCount} changes waiting"
        }
    // For example, "Synced 2 min ago · 3 changes waiting", or "Not synced yet · all backed up".
    return "$ago · $queued"
}
