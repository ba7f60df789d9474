/*
 * Turns the settings and template streams from the repositories into StateFlows for the log
 * screen, and sends user edits back to those repositories. Both flows collect upstream only while
 * observed, and stop five seconds after the last collector leaves. Writes update no local state,
 * so results show up only when the repositories emit again.
 */
package com.obdero.fitnessapp.ui.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.QuickStartActivity
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.TemplateRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Exposes the quick-start choice and saved templates for the log screen. */
class LogViewModel(
    private val settingsRepository: SettingsRepository,
    private val templateRepository: TemplateRepository,
) : ViewModel() {

    /**
     * Until settings emit, observers see OUTDOOR.
     */
    val quickStart: StateFlow<QuickStartActivity> =
        settingsRepository.settings.map { it.quickStart }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), QuickStartActivity.OUTDOOR)

    /** Saved templates, capped at the first 3. */
    val templates: StateFlow<List<SessionTemplate>> =
        templateRepository.observeTemplates()
            .map { it.take(3) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setQuickStart(value: QuickStartActivity) {
        // Runs in viewModelScope, so the write is cancelled if the ViewModel is cleared first.
        viewModelScope.launch { settingsRepository.setQuickStart(value) }
    }

    fun deleteTemplate(id: Long) {
        viewModelScope.launch { templateRepository.deleteTemplate(id) }
    }

    class Factory(private val settingsRepository: SettingsRepository,
                  private val templateRepository: TemplateRepository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: every requested class gets a LogViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LogViewModel(settingsRepository, templateRepository) as T
    }
}
