package com.obdero.fitnessapp.session

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide bus for session controls: indoor pause/resume commands and a
 * pending "end session" flag that is raised by [requestEnd] and cleared by
 * [consumeEnd].
 */
object SessionControls {
    enum class Command { PAUSE, RESUME }

    private val _indoor = MutableSharedFlow<Command>(extraBufferCapacity = 4)
    val indoor: SharedFlow<Command> = _indoor

    /**
     * Conflated: several requests before [consumeEnd] count as one pending end.
     */
    private val _endPending = MutableStateFlow(false)
    val endPending: StateFlow<Boolean> = _endPending

    fun sendIndoor(command: Command) {
        // Result ignored: the command is dropped when no collector is subscribed or four are
        // already buffered.
        _indoor.tryEmit(command)
    }

    fun requestEnd() {
        _endPending.value = true
    }

    fun consumeEnd() {
        _endPending.value = false
    }
}
