package com.obdero.fitnessapp.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Provides the Inbox's unified feed and, on open, records when the user last
 * looked at it. The "seen up to" time is captured once when the Inbox opens
 * and only then advanced to the newest event time.
 */
class InboxViewModel(
    achievementRepository: AchievementRepository,
    goalRepository: GoalRepository,
    private val settingsRepository: SettingsRepository,
    friendEvents: Flow<List<InboxEvent>> = flowOf(emptyList()),
) : ViewModel() {

    private val seenCaptured = MutableStateFlow(false)

    /**
     * null means not loaded yet, which is distinct from an empty feed. Upstream stays collected
     * for 5 seconds after the last subscriber leaves.
     */
    val events: StateFlow<List<InboxEvent>?> = InboxFeed.events(achievementRepository, goalRepository, friendEvents)
        .combine(seenCaptured) { list, captured -> if (captured) list else null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The "seen up to" timestamp captured the moment the Inbox is opened,
     * before it is advanced to the newest event time below.
     * [Long.MAX_VALUE] until that capture completes.
     */
    var lastSeenAtOnOpen: Long = Long.MAX_VALUE
        private set

    /**
     * On open, snapshots the existing seen-up-to time, then advances the
     * persisted value to the newest event time.
     */
    init {
        viewModelScope.launch {
            // Read before the write below, so this holds the previous seen-up-to time. Swapping
            // the two steps would make every current event look already seen.
            lastSeenAtOnOpen = settingsRepository.current().inboxLastSeenAt
            seenCaptured.value = true
            val latest = InboxFeed.latestEventTime(
                achievementRepository,
                goalRepository,
                friendEvents,
            ).first()
            // With no events, latest is null and the stored time is left unchanged.
            if (latest != null) settingsRepository.setInboxLastSeenAt(latest)
        }
    }

    class Factory(
        private val achievementRepository: AchievementRepository,
        private val goalRepository: GoalRepository,
        private val settingsRepository: SettingsRepository,
        private val friendEvents: Flow<List<InboxEvent>> = flowOf(emptyList()),
    ) : ViewModelProvider.Factory {
        /**
         * Always builds an InboxViewModel whatever modelClass asks for, hence the unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            InboxViewModel(
                achievementRepository,
                goalRepository,
                settingsRepository,
                friendEvents,
            ) as T
    }
}
