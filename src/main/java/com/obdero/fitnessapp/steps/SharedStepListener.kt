package com.obdero.fitnessapp.steps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * Wraps [source] in [stateIn] so every consumer shares one upstream subscription
 * while anything is collecting [latest].
 *
 * [onEach] and the [onStart]/[onCompletion] taps are chained before [stateIn], so
 * [onReading] runs once per reading on the shared upstream rather than once per
 * collector, and [isRunning] reflects whether that upstream is active.
 */
class SharedStepListener(
    scope: CoroutineScope,
    source: Flow<StepReading>,
    onReading: suspend (StepReading) -> Unit,
    stopTimeoutMs: Long = 5_000,
) {
    private val running = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = running.asStateFlow()

    /**
     * Null until the first reading arrives.
     */
    val latest: StateFlow<StepReading?> = source
        .onStart { running.value = true }
        .onEach(onReading)
        .onCompletion { running.value = false }
        .stateIn(scope, SharingStarted.WhileSubscribed(stopTimeoutMs), initialValue = null)
}
