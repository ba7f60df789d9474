package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.data.TemplateRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.RemovedSet
import com.obdero.fitnessapp.workout.Tracking
import com.obdero.fitnessapp.workout.WorkoutDraft
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Backs the strength workout editor. A fresh workout seeds an empty draft (or a template);
 * editing one loads it back.
 */
class StrengthWorkoutViewModel(
    private val workoutRepository: WorkoutRepository,
    private val templateRepository: TemplateRepository,
    val exerciseRepository: ExerciseRepository,
    private val units: UnitSystem,
    val sessionId: Long?,
    private val templateId: Long?,
) : ViewModel() {

    var draft by mutableStateOf(WorkoutDraft())
        private set

    var notes by mutableStateOf("")
    var durationMinutes by mutableStateOf("")
    var dateMillis by mutableStateOf(System.currentTimeMillis())

    var saveAsTemplate by mutableStateOf(false)
    var templateName by mutableStateOf("")

    var loaded by mutableStateOf(false)
        private set
    var isSaving by mutableStateOf(false)
        private set
    var savedId by mutableStateOf<Long?>(null)
        private set
    var deleted by mutableStateOf(false)
        private set

    /** True once the user has added, removed, reordered, or otherwise changed anything. */
    var dirty by mutableStateOf(false)
        private set

    /** The exercise catalog, observed from the repository. */
    val catalog: StateFlow<ExerciseCatalog> = exerciseRepository.observeCatalog()
        .stateIn(viewModelScope, SharingStarted.Eagerly, ExerciseCatalog())

    /** Most recently used exercises. */
    val recent: StateFlow<List<Exercise>> = exerciseRepository.observeRecent(RECENT)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<Exercise>())

    // Adding is asynchronous (it reads each exercise's last performance), so two
    // additions in flight could both pass the duplicate check and land twice.
    private val adding = Mutex()

    init {
        viewModelScope.launch {
            val catalog = exerciseRepository.catalog()
            when {
                sessionId != null -> workoutRepository.getSessionWithSets(sessionId)?.let { (session, sets) ->
                    draft = WorkoutDraft.from(WorkoutDraft.ordered(sets), catalog, units)
                    notes = session.notes
                    // Integer division drops partial minutes, so 150 seconds shows as "2". A zero
                    // duration shows a blank field.
                    durationMinutes = if (session.durationSec > 0) (session.durationSec / 60).toString() else ""
                    dateMillis = session.date
                }
                templateId != null -> templateRepository.getTemplate(templateId)?.let { template ->
                    draft = WorkoutDraft.from(SessionTemplate.decodeExercises(template.exercises), catalog, units)
                    notes = template.notes
                }
            }
            // Seed before the flag: the screen must never save an empty draft over real data.
            loaded = true
        }
    }

    /**
     * Every draft edit from the screen goes through here, so any of them marks the workout dirty.
     */
    private fun change(next: WorkoutDraft) {
        draft = next
        dirty = true
    }

    /** Marks the workout dirty for a field edit that isn't part of the draft itself. */
    fun touch() {
        dirty = true
    }

    // -- Editing ----------------------------------------------------------------------

    fun addExercises(exercises: List<Exercise>) {
        viewModelScope.launch { addNow(exercises) }
    }

    // Suspends until the exercises are added to the draft.
    private suspend fun addNow(exercises: List<Exercise>) = adding.withLock {
        // Every last-performance lookup runs inside the lock and before the fold, so the fold
        // starts from the draft as it is once earlier additions have finished.
        val latest = exercises.associate { it.id to workoutRepository.latestSetFor(it.id) }
        // An exercise already in the draft, or listed twice in the same call, is added only once
        // because each step checks the accumulated draft.
        change(
            exercises.fold(draft) { acc, exercise ->
                if (acc.contains(exercise.id)) acc else
                    acc.addExercise(
                        exercise,
                        units,
                        latest[exercise.id],
                    )
            },
        )
    }

    fun swap(exerciseId: Long, exercise: Exercise, keepSets: Boolean) =
        change(draft.swap(exerciseId, exercise, keepSets))

    fun setAddedWeight(exerciseId: Long, on: Boolean) = change(draft.setAddedWeight(exerciseId, on))

    fun move(exerciseId: Long, delta: Int) = change(draft.move(exerciseId, delta))
    fun deleteExercise(exerciseId: Long) = change(draft.deleteExercise(exerciseId))
    fun addSet(exerciseId: Long) = change(draft.addSet(exerciseId))
    fun setWeight(exerciseId: Long, setId: Long, text: String) =
        change(draft.updateSet(exerciseId, setId, weight = text))
    fun setReps(exerciseId: Long, setId: Long, text: String) =
        change(draft.updateSet(exerciseId, setId, reps = text))
    fun setTime(exerciseId: Long, setId: Long, digits: String) =
        change(draft.updateSet(exerciseId, setId, time = digits))

    /**
     * Creates a catalog exercise from the picker's inline form and pulls it straight into
     * the draft, in one step, after the exercises in [before]. Returns false if the
     * exercise could not be created.
     */
    suspend fun createAndAdd(
        name: String,
        muscle: Muscle,
        equipment: Equipment,
        tracking: Tracking,
        before: List<Exercise> = emptyList(),
    ): Boolean {
        val primary = exerciseRepository.create(name, muscle, equipment, tracking) ?: return false
        // Calls addNow directly rather than addExercises, so this returns only after the new
        // exercise is in the draft. It is placed after everything in before.
        addNow(before + primary)
        return true
    }

    /** Renames / re-tags a catalog exercise. */
    suspend fun editExercise(
        id: String,
        name: String,
        muscle: Muscle,
        equipment: Equipment,
        tracking: Tracking,
    ) {
        val updated = exerciseRepository.update(id, name, muscle, equipment, tracking) ?: return
        // Assigns draft directly rather than through change, so a catalog edit alone leaves dirty
        // as it was.
        draft = draft.refresh(updated)
    }

    /** Deletes a single set and returns it for undo. */
    fun deleteSet(exerciseId: Long, setId: Long): RemovedSet? {
        val (next, removed) = draft.deleteSet(exerciseId, setId)
        change(next)
        return removed
    }

    /** Undo for [deleteSet]: puts the set back. */
    fun undoDelete(removed: RemovedSet) = change(draft.restore(removed))

    // -- Derived ----------------------------------------------------------------------

    val validSetCount: Int get() = draft.toSets(units).size

    /** Minutes → seconds. Blank = unset (0); anything else must be a real duration. */
    val durationSec: Int?
        get() {
            val text = durationMinutes.trim()
            if (text.isEmpty()) return 0
            // Non-numeric or out-of-range input gives null, which blocks saving. For example, "90"
            // becomes 5400, while "0" and "601" are rejected.
            return text.toIntOrNull()?.takeIf { it in 1..MAX_MINUTES }?.let { it * 60 }
        }

    /**
     * Checks run in order and the first that fails is the message shown, so an empty draft with a
     * bad date reports the date.
     */
    val blocker: String?
        get() = when {
            // A date up to one minute ahead of the current time still passes.
            dateMillis > System.currentTimeMillis() + 60_000L -> "The workout can't be in the future"
            draft.hasIncompleteRows -> "Finish every set (reps or time), or remove it"
            durationSec == null -> "Duration is minutes, from 1 to $MAX_MINUTES"
            validSetCount == 0 -> "Add at least one set"
            saveAsTemplate && templateName.isBlank() -> "Name your template"
            else -> null
        }

    /**
     * loaded is required so nothing is written before the draft has been seeded.
     */
    val canSave: Boolean get() = loaded && !isSaving && blocker == null
    val isEditing: Boolean get() = sessionId != null

    fun save() {
        // isSaving is set before launching and canSave checks it, so a second tap while saving
        // returns here.
        if (!canSave) return
        isSaving = true
        // Sets and duration are captured now, so edits made while the save is running don't change
        // what gets written.
        val sets = draft.toSets(units)
        // canSave has already rejected a null duration, so the fallback applies only to a blank
        // field, which is 0 anyway.
        val minutes = durationSec ?: 0
        viewModelScope.launch {
            // Editing keeps the existing id and replaces its sets. A new workout takes the id the
            // repository returns.
            val id = if (sessionId != null) {
                workoutRepository.replaceWorkout(sessionId, dateMillis, notes.trim(), sets, minutes)
                sessionId
            } else {
                workoutRepository.createSession(dateMillis, notes.trim(), sets, minutes)
            }
            if (saveAsTemplate) {
                val now = System.currentTimeMillis()
                templateRepository.saveTemplate(
                    SessionTemplate(
                        name = templateName.trim(),
                        type = SessionTemplate.TYPE_STRENGTH,
                        notes = notes.trim(),
                        exercises = SessionTemplate.encodeExercises(sets),
                        createdAt = now,
                        lastUsedAt = now,
                        updatedAt = now,
                    ),
                )
            }
            // Saving from a template marks it as used.
            templateId?.let { templateRepository.markUsed(it) }
            isSaving = false
            savedId = id
        }
    }

    /** Deletes the workout being edited, if any. */
    fun deleteWorkout() {
        val id = sessionId ?: return
        viewModelScope.launch {
            // deleted becomes true even when the session is no longer found.
            workoutRepository.getSessionWithSets(id)?.first?.let { session ->
                workoutRepository.deleteSession(session)
            }
            deleted = true
        }
    }

    class Factory(
        private val workoutRepository: WorkoutRepository,
        private val templateRepository: TemplateRepository,
        private val exerciseRepository: ExerciseRepository,
        private val units: UnitSystem,
        private val sessionId: Long?,
        private val templateId: Long?,
    ) : ViewModelProvider.Factory {
        /**
         * create builds this view model whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            StrengthWorkoutViewModel(
                workoutRepository,
                templateRepository,
                exerciseRepository,
                units,
                sessionId,
                templateId,
            ) as T
    }

    companion object {
        /**
         * Upper bound for the duration field in minutes, which is ten hours.
         */
        const val MAX_MINUTES = 600

        /** How many recently-used exercises to surface in the picker. */
        const val RECENT = 8
    }
}
