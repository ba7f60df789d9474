package com.obdero.fitnessapp.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.sync.SyncEngine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * First-sign-in restore gate. Pulls the user's data from the server within a
 * bounded time, and lets the user either retry the restore or continue
 * without it.
 */
class RestoreViewModel(
    private val syncNow: suspend () -> Unit,
    private val skipRestore: suspend () -> Unit,
    /** Re-arms automatic recovery when the user walks away from the restore. */
    private val retryLater: () -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(RestoreState.RESTORING)
    val state: StateFlow<RestoreState> = _state

    init {
        restore()
    }

    /** Runs (or re-runs) the restore-mode sync. */
    fun restore() {
        // Reset first so a retry from FAILED shows the spinner again before the new sync starts.
        _state.value = RestoreState.RESTORING
        viewModelScope.launch {
            // Any failure from syncNow, including the timeout after TIMEOUT_MS (90 s), ends in
            // FAILED rather than propagating.
            val ok = runCatching { withTimeout(TIMEOUT_MS) { syncNow() } }.isSuccess
            _state.value = if (ok) RestoreState.DONE else RestoreState.FAILED
        }
    }

    /**
     * User steps away from the restore: the sync engine skips it, automatic
     * recovery is re-armed, then [onDone] is called.
     */
    fun continueWithoutIt(onDone: () -> Unit) {
        viewModelScope.launch {
            // Sequential: retryLater and onDone run only after skipRestore returns; if it throws,
            // neither runs.
            skipRestore()
            retryLater()
            onDone()
        }
    }

    class Factory(
        private val sync: SyncEngine,
        private val retryLater: () -> Unit,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a RestoreViewModel, whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RestoreViewModel(
                syncNow = { sync.sync(false) },
                skipRestore = sync::skipRestore,
                retryLater = retryLater,
            ) as T
    }

    private companion object {
        /** Bounded so the user is never stuck behind the restore spinner. */
        const val TIMEOUT_MS = 90_000L
    }
}
