/*
 * Merges the repository's catalog and usage streams into one screen state and sends restore
 * requests to the repository on the ViewModel's scope. Factory builds it with a given repository.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.obdero.fitnessapp.data.ExerciseRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MyExercisesViewModel(val repository: ExerciseRepository) : ViewModel() {
    /**
     * Emits only after both sources have produced a value; custom exercises are split by their
     * archived flag, and the upstream stays active for 5 s after the last subscriber leaves.
     */
    val state: StateFlow<MyExercisesState> =
        combine(repository.observeCatalog(), repository.observeUsage()) { catalog, usage ->
            val custom = catalog.all.filter { it.isCustom }
            MyExercisesState(
                catalog = catalog,
                active = custom.filterNot { it.archived },
                archived = custom.filter { it.archived },
                usage = usage,
                loaded = true,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MyExercisesState())

    /**
     * Returns the launched Job so callers can wait for it or cancel it.
     */
    fun restore(id: String): Job =
        viewModelScope.launch { repository.restore(id) }

    class Factory(private val repository: ExerciseRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MyExercisesViewModel(repository) as T
    }
}
