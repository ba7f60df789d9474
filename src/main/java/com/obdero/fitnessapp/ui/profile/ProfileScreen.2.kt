/*
 * Builds the profile tab as one scrolling list of cards and tiles, with a snackbar overlaid at the
 * bottom. It reads profile, XP, achievements, settings, units, account and photo-busy state from
 * ProfileViewModel, plus sync state from an optional caller-supplied flow. Local remembered flags
 * decide whether the sign-out and delete confirmations, the photo sheet, the photo viewer and the
 * XP explainer are open. Buttons only raise these flags, and the confirmed dialogs then call the
 * view model. When the account state turns SIGNED_OUT, control passes back to the caller through
 * onSignedOut. Nullable parameters decide whether the optional rows are added to the list at all.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.whatsnew.ReleaseNote
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A null pickUsername, onFriendsClick, whatsNew or onShowTipsAgain leaves its row out of the list
 * entirely, while a null sync or security is still passed on or replaced with a default. Tile
 * callbacks that have a default of {} leave the tile tappable but make the tap do nothing.
 */
@Composable
fun ProfileScreen(
    sync: kotlinx.coroutines.flow.StateFlow<SyncUiState>?,
    security: SignInSecurityViewModel?,
    pickUsername: PickUsernamePrompt?,
    onDiary: () -> Unit,
    onDetailsClick: () -> Unit,
    onRouteClick: () -> Unit,
    onLockerClick: () -> Unit,
    onWorkout: () -> Unit,
    onFriendsClick: (() -> Unit)?,
    onAchievementsClick: () -> Unit,
    onDailyGoalsClick: () -> Unit = {},
    onMyExercisesClick: () -> Unit = {},
    whatsNew: ReleaseNote? = null,
    onWhatsNewClick: () -> Unit = {},
    onShowTipsAgain: (() -> Unit)? = null,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onSignedOut: () -> Unit,
    onUnitsClick: () -> Unit = {},
    onAppearanceClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: ProfileViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // displayName shows as "" until the flow's first emission, so the first frame renders before
    // stored settings arrive.
    val name = viewModel.settings.displayName.collectAsStateWithLifecycle(initialValue = "").value
    // AppSettings.DEFAULT stands in until the settings flow emits, so the units and appearance
    // tiles briefly show default values.
    val settings = viewModel.settings.settings.collectAsStateWithLifecycle(
        initialValue = AppSettings.DEFAULT,
    ).value
    val units = viewModel.settings.units.collectAsStateWithLifecycle(initialValue = UnitSystem.Metric).value
    // Without a sync flow, a fresh default SyncUiState is collected, so SyncStatusCard still gets
    // a value to render.
    val syncState by (sync ?: MutableStateFlow(SyncUiState())).collectAsStateWithLifecycle()
    val account by viewModel.account.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val photoBusy by viewModel.photoBusy.collectAsStateWithLifecycle()
    // These two flags are the only inputs to the dialogs' show parameters below; the buttons set
    // them and the dialogs clear them.
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // The photo action sheet (View photo / Change photo / Remove profile photo).
    var showPhotoSheet by remember { mutableStateOf(false) }
    // The viewer is told to show through viewPhoto, and its onDismiss resets this flag to false.
    var showPhotoViewer by remember { mutableStateOf(false) }
    // The "How you earn XP" explainer sheet.
    var showHowXp by remember { mutableStateOf(false) }

    // The sheet host sits outside the list, so its visibility depends only on showHowXp, which
    // HowXpRow sets and onDismiss clears.
    HowXpSheetHost(visible = showHowXp,
        onDismiss = { showHowXp = false })
    // Once the account is signed out, hand control back to the caller.
    LaunchedEffect(account) { if (account == AccountAction.SIGNED_OUT) onSignedOut() }
    // onConfirm clears the flag before calling signOut, so the dialog closes at once instead of
    // waiting for the sign-out to finish.
    ConfirmDialog(
        title = "Sign out?",
        message = "Your latest changes are backed up first, then this phone's copy is removed.",
        confirmLabel = "Sign out",
        onConfirm = { confirmSignOut = false; viewModel.signOut() },
        onDismiss = { confirmSignOut = false },
        destructive = true,
        show = confirmSignOut,
    )
    // As with sign-out, the flag is cleared first, then deleteMyData runs; dismissing just clears
    // the flag.
    ConfirmDialog(
        title = "Delete all your data?",
        message = "This removes your history, stats, goals, achievements and backup from this " +
            "phone and the cloud. It can't be undone.",
        confirmLabel = "Delete everything",
        onConfirm = { confirmDelete = false; viewModel.deleteMyData() },
        onDismiss = { confirmDelete = false },
        destructive = true,
        show = confirmDelete,
    )

    // The Box lets the SnackbarHost be drawn on top of the list instead of scrolling with it.
    Box {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ProfileHeader() }

        // Gentle, non-blocking nudge to claim a handle — only when signed in without one.
        if (pickUsername != null) {
            item {
                // A missing profile or username is passed on as "", so the card always gets a
                // non-null string.
                PickUsernameCard(uiState.profile?.username ?: "", pickUsername)
            }
        }

        // The identity card — the spec layout: a centred circular avatar (+ tappable camera),
        // an inline name + structured chevron, the 4-up stats row, then the XP/tier card.
        // Layering the card/header/stats/XP into ONE card; `totalOff` feeds the stats row.
        item {
            FitCard(modifier = Modifier.fillMaxWidth()){
                // onAvatarClick ignores taps while photoBusy is true, so the photo sheet cannot
                // open during an ongoing photo operation.
                detailsCardContent(
                    name = name,
                    photoBusy = photoBusy,
                    profile = uiState.profile,
                    totalOff = uiState.xpSummary.totalOff,
                    xp = uiState.xpSummary,
                    displayName = name,
                    earnedItems = uiState.rewardItems,
                    onEditName = onDetailsClick,
                    onAvatarClick = {
                        if (!photoBusy) showPhotoSheet = true
                    },
                    columnScope = this,
                )
                // The full-screen photo viewer, opened from the sheet's "View photo".
                showProfilePhotoViewer(viewPhoto=showPhotoViewer,
                    photoUrl = uiState.profile?.avatarUrl,
                    onDismiss = {showPhotoViewer = false})
            }
        }

        // Opens the "How you earn XP" explainer.
        item {
            // The row only sets showHowXp; the sheet itself is drawn by HowXpSheetHost above the
            // list.
            HowXpRow(onClick = { showHowXp = true })
        }
        item {
            routeLockerChips(
                onRouteClick = onRouteClick,
                onLockerClick = onLockerClick,
                scope = this,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Everything below is plain profile content: no background pictures or
        // animated props. The screen stays on a clean theme surface.

        item {
            previousPeaks(
                units = units,
                achievements = uiState.achievements,
                onClick = onAchievementsClick,
            )
        }

        // Menu tiles, one item each.
        item { DetailsTile(onClick = onDetailsClick) }
        item {
            AchievementsTile(
                achievements = uiState.achievements,
                onClick = onAchievementsClick,
            )
        }
        item { DailyGoalsTile(onClick = onDailyGoalsClick) }
        item { MyExercisesTile(onClick = onMyExercisesClick) }

        // Unlike the fixed tiles, the friends card is added only when the caller supplies a
        // handler.
        if (onFriendsClick != null) {
            item { FriendsCard(onClick = onFriendsClick,
                modifier = Modifier.fillMaxSize()) }
        }

        item {
            UnitsTile(
                units = units,
                settings = settings,
                onClick = onUnitsClick,
            )
        }
        item {
            AppearanceTile(
                settings = settings,
                onClick = onAppearanceClick,
            )
        }
        // The card shows syncState, which is either the caller's flow or the default fallback,
        // while Sync now always goes to viewModel.syncNow().
        item {
            SyncStatusCard(
                sync = syncState,
                onSyncNow = { viewModel.syncNow() },
            )
        }

        // "What's new" — the current release's changes. Only shown when there's a note.
        if (whatsNew != null) {
            item (content =  {
                whatsNewCard(
                    note = whatsNew,
                    onClick = onWhatsNewClick,
                    modifier = Modifier.fillMaxSize()
                )
            })
        }

        // Re-open the first-run home tips walkthrough (only wired when the tips exist).
        if (onShowTipsAgain != null) {
            // The snackbar and scope are handed over so this row can show its own confirmation
            // message in the shared host.
            item (content =  {
                showTipsAgainRow(
                    onClick = onShowTipsAgain,
                    snackbar = snackbar,
                    scope = scope,
                    modifier = Modifier.fillMaxSize()
                )
            })
        }

        // Sign-in security — the compact status card, then a gap before the account actions.
        item { SignInSecurityCard(security = security, onError = { msg ->
            scope.launch { snackbar.showSnackbar(msg) }
        }) }
        // Together with the list's 14.dp spacing on both sides, this spacer makes a gap of 14 + 12
        // + 14 = 40.dp between the security card and the sign-out button.
        item { Spacer(Modifier.height(12.dp)) }

        item {
            // Both account buttons receive the current account state, and their onShow only raises
            // a confirm flag; nothing runs until the dialog is confirmed.
            signOutButton(
                accountState = account,
                onShow = { confirmSignOut = true },
            )
        }
        item {
            deleteButton(
                accountState = account,
                onShow = { confirmDelete = true },
            )
        }
        item { ProfileFooter() }
    }
    // The snackbar host is aligned to the bottom centre of the Box, and messages from the security
    // card's onError and the tips row appear there.
    SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
