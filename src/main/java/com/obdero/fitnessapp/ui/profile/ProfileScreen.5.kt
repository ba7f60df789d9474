package com.obdero.fitnessapp.ui.profile

import android.os.Build
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.TipsAndUpdates
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.whatsnew.ReleaseNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This excerpt of ProfileScreen.kt holds the list-row items of the profile list and the
// actions they trigger. These members are declared in the other parts of the file:
//   fun ProfileScreen(...), which collects the sync state and places these items in its list
//   fun syncSummary(state: SyncUiState, now: Long): String, where now has a default

@Composable
private fun LazyItemScope.myExercisesItem(onMyExercisesClick: () -> Unit) {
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
    syncState: State<SyncUiState>,
) {
    // Reading through the delegate makes this item recompose when the sync state changes,
    // including the icon, tint and subtitle.
    val sync by syncState
    // A failed sync shows CloudOff in the error tint; any other state shows CloudDone in the
    // success tint.
    val unavailable = sync.failed
    val icon = if (unavailable) Icons.Outlined.CloudOff else Icons.Outlined.CloudDone
    val iconTint = if (unavailable) fitError else fitSuccess
    // Relies on the default value of now in syncSummary.
    val subtitle = syncSummary(sync)
    // Remembered per view model so each recomposition passes the same click reference to ListRow;
    // a new view model gives a new reference.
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
    // Keyed on all three inputs, so the click lambda is rebuilt whenever any of them changes.
    val onClick = remember(onShowTipsAgain, scope, snackbar) {
        rowActionLink@{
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

private fun showTipsAgain(
    onShowTipsAgain: () -> Unit,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The reset runs first, so the snackbar only confirms a reset that has already been requested.
    onShowTipsAgain()
    // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched coroutine
    // and the click returns at once.
    scope.launch { snackbar.showSnackbar("Tips will show again") }
}

@Composable
private fun LazyItemScope.securityItem(
    security: SignInSecurityViewModel,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Keyed on scope and snackbar so the message callback keeps the same identity between
    // recompositions.
    val onMessage = remember(scope, snackbar) {
        actionCompletedLink@{ message: String ->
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
    // Launched because showSnackbar suspends; the caller does not wait for the snackbar.
    scope.launch { snackbar.showSnackbar(message) }
}
