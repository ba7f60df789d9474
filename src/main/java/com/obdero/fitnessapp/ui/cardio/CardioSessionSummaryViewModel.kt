/*
 * Backs a summary screen for one saved cardio session. The session is observed from the repository
 * as a StateFlow that starts as null, while its route points are fetched once at construction and
 * sorted by timestamp. Rename and delete act on the latest observed session, so they do nothing
 * until a session has been emitted; notes are written by id alone.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.track.SessionSegments
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CardioSessionSummaryViewModel(
    private val cardioRepository: CardioRepository,
    private val sessionId: Long,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the repository flow running for five seconds after the last
     * collector leaves, so a short gap does not restart it.
     */
    val session: StateFlow<CardioSession?> = cardioRepository
        .observeCardioSession(sessionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Route points load once (not observed), sorted by timestamp.
    private val _routePoints = MutableStateFlow<List<RoutePoint>>(emptyList())
    val routePoints: StateFlow<List<RoutePoint>> = _routePoints.asStateFlow()

    init {
        viewModelScope.launch {
            _routePoints.value = cardioRepository.getRoutePoints(sessionId).sortedBy { it.timestamp }
        }
    }

    /** Rename the whole saved session. A blank title reverts to auto-detected. */
    fun rename(title: String) {
        val current = session.value ?: return
        // Worked before launching, so a title of "   " trims to empty and falls back to this
        // detected title, or to an empty string when detection gives null.
        val autoTitle = SessionSegments.title(current.segmentList)
        viewModelScope.launch {
            val entered = title.trim()
            cardioRepository.updateCardioSession(
                current.copy(
                    title = entered.ifBlank { autoTitle.orEmpty() },
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    fun updateNotes(notes: String) {
        viewModelScope.launch {
            cardioRepository.updateNotes(sessionId, notes.trim())
        }
    }

    fun delete(onDeleted: () -> Unit) {
        // onDeleted runs only after the repository delete returns, inside viewModelScope.
        val current = session.value ?: return
        viewModelScope.launch {
            cardioRepository.deleteCardioSession(current)
            onDeleted()
        }
    }

    class Factory(
        private val cardioRepository: CardioRepository,
        private val sessionId: Long,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create builds this view model whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CardioSessionSummaryViewModel(cardioRepository, sessionId) as T
    }
}
