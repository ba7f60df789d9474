package com.obdero.fitnessapp.ui.cardio

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.service.SessionRules

import kotlinx.coroutines.CoroutineScope

/** Function reference to the end-request handler. */
private class OnEndRequestedRef(
    private val viewModel: OutdoorCardioViewModel,
    private val scope: CoroutineScope,
    private val wasPaused: Boolean,
    private val snackbar: SnackbarHostState,
    private val pausedBeforeEnd: MutableState<Boolean>,
    private val ending: MutableState<SessionRules.Verdict?>,
) : () -> Unit {
    /**
     * wasPaused is fixed at construction, while the two MutableStates are shared, so later
     * writes are seen.
     */
    override fun invoke() = onEndRequested(viewModel, scope, wasPaused, snackbar, pausedBeforeEnd, ending)
}
