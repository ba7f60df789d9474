package com.obdero.fitnessapp.ui.profile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.signOutItem(
    account: State<AccountAction>,
    confirmSignOut: MutableState<Boolean>,
) {
    val backingUp = accountActionOf(account) == AccountAction.BACKING_UP
    ListRow(
        icon = Icons.AutoMirrored.Outlined.Logout,
        iconTint = fitTextSecondary,
        title = "Sign out",
        subtitle = if (backingUp) "Backing up your latest changes…" else null,
        onClick = remember { { setConfirmSignOut(confirmSignOut, true) } },
        trailing = {
            if (accountActionOf(account) == AccountAction.BACKING_UP) {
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
    account: State<AccountAction>,
    confirmDelete: MutableState<Boolean>,
) {
    val deleting = accountActionOf(account) == AccountAction.DELETING
    ListRow(
        icon = Icons.Outlined.DeleteForever,
        iconTint = fitError,
        title = "Delete my data",
        titleColor = fitError,
        subtitle = if (deleting) "Deleting…" else "Erase your backup and this phone's copy",
        onClick = remember { { setConfirmDelete(confirmDelete, true) } },
        trailing = {
            if (accountActionOf(account) == AccountAction.DELETING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = fitError,
                    strokeWidth = 2.dp,
                )
            }
        },
    )
}

private fun dismissViewPhoto(viewPhoto: MutableState<Boolean>) = setViewPhoto(viewPhoto, false)

private fun dismissPhotoSheet(photoSheet: MutableState<Boolean>) = setPhotoSheet(photoSheet, false)

/**
 * Each message savePhoto passes to the callback is shown as a snackbar in its own coroutine.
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

private fun showSnackbarMessage(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    message: String,
) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched coroutine
    // and the caller returns at once.
    scope.launch { snackbar.showSnackbar(message) }
}

private fun setPhotoBusy(viewModel: ProfileViewModel, busy: Boolean) {
    viewModel.photoBusy.value = busy
}

private fun signOutAndClose(viewModel: ProfileViewModel, confirmSignOut: MutableState<Boolean>) {
    // The confirmation dialog is hidden before sign-out begins.
    setConfirmSignOut(confirmSignOut, false)
    viewModel.signOut()
}

private fun dismissSignOut(confirmSignOut: MutableState<Boolean>) =
    setConfirmSignOut(confirmSignOut, false)

private fun deleteAndClose(viewModel: ProfileViewModel, confirmDelete: MutableState<Boolean>) {
    // The confirmation dialog is hidden before deletion begins.
    setConfirmDelete(confirmDelete, false)
    viewModel.deleteMyData()
}

private fun dismissDelete(confirmDelete: MutableState<Boolean>) =
    setConfirmDelete(confirmDelete, false)

/** One line: the sync status and how many changes are still queued. */
private fun syncSummary(sync: SyncUiState, now: Long = System.currentTimeMillis()): String {
    val ago =
        when {
            // Order matters: an active sync wins over the failure flag, and both win over the last
            // sync time.
            sync.syncing -> "Syncing…"
            sync.failed -> "Couldn't sync — check your connection"
            sync.lastSyncedAt == null -> "Not synced yet"
            else -> {
                // diff is in milliseconds and integer division rounds down, so 150_000 ms gives
                // "Synced 2 min ago" and 7_200_000 ms gives "Synced 2 h ago". A negative diff,
                // from a lastSyncedAt later than now, reads as "Synced just now".
                val diff = now - sync.lastSyncedAt
                when {
                    diff < 60_000L -> "Synced just now"
                    diff < 3_600_000L -> "Synced ${diff / 60_000L} min ago"
                    // From one full day on, only the month and year of the last sync are shown.
                    diff < 86_400_000L -> "Synced ${diff / 3_600_000L} h ago"
                    else -> "Synced ${FitDates.monthYear(sync.lastSyncedAt)}"
                }
            }
        }
    // Zero and one get their own wording, e.g. "Synced just now · 1 change waiting" or "Syncing… ·
    // all backed up".
    val queued =
        when (sync.pendingCount) {
            0 -> "all backed up"
            1 -> "1 change waiting"
            else -> "${sync.pendingCount} changes waiting"
        }
    return "$ago · $queued"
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
    // The typed password is kept only while the dialog stays in composition and starts empty each
    // time it is shown.
    val password = remember { mutableStateOf("") }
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
