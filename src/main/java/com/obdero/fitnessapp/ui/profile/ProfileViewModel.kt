package com.obdero.fitnessapp.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseUser
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.auth.AuthError
import com.obdero.fitnessapp.auth.AuthRepository
import com.obdero.fitnessapp.auth.GoogleSignInManager
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.profile.ProfilePhoto
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.sync.SyncEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Backs the Profile screen: name, join date, headline stats, sign-out, data deletion.
 *
 * Every source is observed through a flow, so the screen keeps updating while it is open.
 *
 * Sign-out and data deletion report an [AccountAction] that the UI turns into something the user
 * can read and act on.
 */
class ProfileViewModel(
    private val authRepository: AuthRepository,
    private val userProfileRepository: UserProfileRepository,
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    achievementRepository: AchievementRepository,
    activityTotals: ActivityTotalsRepository,
    private val sync: SyncEngine,
    private val leaveAccount: suspend () -> Unit,
    private val deleteData: suspend () -> FitnessApplication.DeleteOutcome,
    private val finishDelete: suspend () -> FitnessApplication.DeleteOutcome,
    private val requestGoogleIdToken: suspend (Context) -> String = GoogleSignInManager::requestGoogleIdToken,
    private val stopSessions: suspend () -> Unit = {},
) : ViewModel() {

    private val _account = MutableStateFlow(AccountAction.IDLE)
    val account: StateFlow<AccountAction> = _account

    /** Set while the identity check is in flight, so its button can show a spinner and ignore repeats. */
    private val _confirmingIdentity = MutableStateFlow(false)
    val confirmingIdentity: StateFlow<Boolean> = _confirmingIdentity

    /**
     * A message when the identity check itself fails ("that password isn't right"). Kept apart from
     * [account], which drives the follow-up panels.
     */
    private val _identityError = MutableStateFlow<String?>(null)
    val identityError: StateFlow<String?> = _identityError

    /** true while a picked photo is being scaled and compressed, so its UI can show a spinner. */
    val photoBusy = MutableStateFlow(false)

    /**
     * The manual sync's in-flight and failed flags; the engine's live flows supply the rest of
     * [syncState].
     */
    private val manualSync = MutableStateFlow(SyncUiState())

    val syncState: StateFlow<SyncUiState> = combine(
        sync.lastSyncedAt,
        sync.pendingCount,
        manualSync,
    ) { last, pending, manual -> manual.copy(lastSyncedAt = last, pendingCount = pending) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncUiState())

    /** Read on each emission, so the account details follow the current auth state. */
    private val firebaseUser: FirebaseUser? get() = authRepository.currentUser

    val uiState: StateFlow<ProfileUiState> = combine(
        userProfileRepository.observeProfile(),
        workoutRepository.observeSessions(),
        cardioRepository.observeCardioSessions(),
        achievementRepository.observeAll(),
        activityTotals.totals,
    ) { profile, _, _, achievements, totals ->
        val accountCreated = firebaseUser?.metadata?.creationTimestamp
        ProfileUiState(
            profile = profile,
            email = firebaseUser?.email,
            memberSince = profile?.createdAt?.takeIf { it > 0 } ?: accountCreated,
            sessionCount = totals.sessionCount(),
            totalDistanceMeters = totals.distanceMeters(),
            badgesUnlocked = achievements.count { it.dateUnlocked != null },
            badgesTotal = achievements.size,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProfileUiState())

    class Factory(
        private val authRepository: AuthRepository,
        private val userProfileRepository: UserProfileRepository,
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val achievementRepository: AchievementRepository,
        private val activityTotals: ActivityTotalsRepository,
        private val sync: SyncEngine,
        private val leaveAccount: suspend () -> Unit,
        private val deleteData: suspend () -> FitnessApplication.DeleteOutcome,
        private val finishDelete: suspend () -> FitnessApplication.DeleteOutcome,
        private val stopSessions: suspend () -> Unit = {},
    ) : ViewModelProvider.Factory {
        // The factory ignores modelClass and always builds a ProfileViewModel.
        // requestGoogleIdToken keeps its default because it is not passed here.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProfileViewModel(
                authRepository, userProfileRepository, workoutRepository, cardioRepository,
                achievementRepository, activityTotals, sync, leaveAccount, deleteData, finishDelete,
                stopSessions = stopSessions,
            ) as T
    }

    /**
     * Stops active sessions and waits up to [BACKUP_TIMEOUT_MS] for pending work to reach the cloud
     * ([SyncEngine.pushEverything]). Signs out only once that succeeds; otherwise reports
     * [AccountAction.UNSYNCED] so the user can decide with [signOutAnyway].
     */
    fun signOut() {
        // Single-flight: ignore the request while another account action is running.
        if (_account.value != AccountAction.IDLE) return
        viewModelScope.launch {
            // viewModelScope runs on the main thread's immediate dispatcher, so this is set before
            // the first suspension. A second tap then fails the IDLE check above.
            _account.value = AccountAction.BACKING_UP
            // Sessions are stopped before the push starts, so the push runs after them.
            stopSessions()
            val backedUp = runCatching {
                // A timeout throws inside runCatching, so it is caught and, like any other
                // failure, reads as false. The sign-out then stops at UNSYNCED instead of leaving.
                withTimeout(BACKUP_TIMEOUT_MS) { sync.pushEverything() }
            }.getOrDefault(false)
            if (backedUp) leave() else _account.value = AccountAction.UNSYNCED
        }
    }

    /** The user read "not backed up" and chose to sign out anyway. */
    fun signOutAnyway() {
        viewModelScope.launch { leave() }
    }

    /** Deletes the user's data and reports the outcome through [account]. */
    fun deleteMyData() {
        // Single-flight: ignore the request while another account action is running.
        if (_account.value != AccountAction.IDLE) return
        viewModelScope.launch {
            // Set before deleteData suspends, so repeat taps are turned away by the IDLE check.
            _account.value = AccountAction.DELETING
            _account.value = actionFor(deleteData())
        }
    }

    /** Re-authenticates with a fresh Google ID token, then finishes the deletion. */
    fun confirmDeleteWithGoogle(activityContext: Context) {
        confirmIdentity {
            authRepository.reauthenticateWithGoogle(requestGoogleIdToken(activityContext))
        }
    }

    /** The email/password version. */
    fun confirmDeleteWithPassword(password: String) {
        // Only an empty string is rejected here; whitespace is passed through to
        // re-authentication.
        if (password.isEmpty()) {
            _identityError.value = "Enter your password."
            return
        }
        confirmIdentity { authRepository.reauthenticateWithPassword(password) }
    }

    /** Ends the session without deleting the cloud copy. */
    fun skipAccountDelete() {
        viewModelScope.launch { leave() }
    }

    /**
     * The shared tail of the two confirmation paths: re-authenticate, then finish the deletion.
     * It exists so the success and failure handling cannot drift between Google and password.
     */
    private fun confirmIdentity(reauthenticate: suspend () -> Unit) {
        // The flag is checked and set on the calling thread before launching, so a double tap
        // starts only one re-authentication.
        if (_confirmingIdentity.value) return
        _confirmingIdentity.value = true
        _identityError.value = null
        viewModelScope.launch {
            try {
                reauthenticate()
                // Re-authenticated, so finish the deletion.
                _account.value = actionFor(finishDelete())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Only the exception's class name is logged, not its message.
                Log.w(TAG, "Re-authentication failed: ${failure::class.simpleName}")
                // A wrong password gets its own message; every other failure uses the error's.
                val error = AuthError.from(failure)
                _identityError.value =
                    if (error == AuthError.WrongCredentials) "That password isn't right."
                    else error.message
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays stuck
                // in its spinner.
                _confirmingIdentity.value = false
            }
        }
    }

    /**
     * Maps the deletion outcome to the account state it implies:
     * [FitnessApplication.DeleteOutcome.LOCAL_ONLY] is reported as [AccountAction.DELETE_FAILED],
     * [FitnessApplication.DeleteOutcome.NEEDS_REAUTH] as [AccountAction.CONFIRM_IDENTITY], and
     * anything else as [AccountAction.SIGNED_OUT].
     */
    private fun actionFor(outcome: FitnessApplication.DeleteOutcome): AccountAction = when (outcome) {
        // LOCAL_ONLY means the local copy is gone but the cloud side is not, so it is reported as
        // a failure.
        FitnessApplication.DeleteOutcome.LOCAL_ONLY -> AccountAction.DELETE_FAILED
        FitnessApplication.DeleteOutcome.NEEDS_REAUTH -> AccountAction.CONFIRM_IDENTITY
        else -> AccountAction.SIGNED_OUT
    }

    /** Acknowledges the after-sign-out/delete alert so the screen settles back to the default. */
    fun dismissAccountDialog() {
        // Back to IDLE, which lets signOut and deleteMyData run again.
        _account.value = AccountAction.IDLE
    }

    private suspend fun leave() {
        leaveAccount()
        _account.value = AccountAction.SIGNED_OUT
    }

    /**
     * Compresses the chosen photo off the main thread (the scale + JPEG encode is real work) and
     * saves it. Failures come back through [onError]; a successful save lands in [uiState] through
     * the live `observeProfile` flow, so there is nothing to refresh.
     */
    fun savePhoto(source: Bitmap, left: Int, top: Int, size: Int, onError: (String) -> Unit) {
        viewModelScope.launch {
            photoBusy.value = true
            val jpeg = withContext(Dispatchers.Default) { ProfilePhoto.encode(source, left, top, size) }
            // A null from encode means the bitmap could not be used; nothing is saved in that
            // case.
            if (jpeg != null) userProfileRepository.updatePhoto(jpeg) else onError("Couldn't use that photo. Try another one.")
            photoBusy.value = false
        }
    }

    fun removePhoto() {
        viewModelScope.launch { userProfileRepository.updatePhoto(null) }
    }

    /** Runs a full sync (the engine pulls as well as pushes; steps are pushed now), and records whether it failed. */
    fun syncNow() {
        if (manualSync.value.syncing) return
        viewModelScope.launch {
            // A fresh state also clears any earlier failed flag while the sync runs.
            manualSync.value = SyncUiState(syncing = true)
            // Any failure is reported as a failed sync rather than crashing this tap path.
            val ok = runCatching { sync.sync(forceSteps = true) }.isSuccess
            // syncing drops back to false here, whatever the result.
            manualSync.value = SyncUiState(failed = !ok)
        }
    }

    private companion object {
        const val TAG = "ProfileViewModel"

        /** How long sign-out waits for pending work to reach the cloud. */
        const val BACKUP_TIMEOUT_MS = 20_000L
    }
}
