package com.obdero.fitnessapp.ui.newsession

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.calories.CalorieCalculator
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.data.TemplateRepository
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.ui.cardio.CardioUtils
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch

/**
 * State + save logic for the "log a session" screen with its cardio-style fields.
 * Can be pre-filled from a saved template.
 */
class NewSessionViewModel(
    private val workoutRepository: WorkoutRepository,
    private val cardioRepository: CardioRepository,
    private val templateRepository: TemplateRepository,
    private val userProfileRepository: UserProfileRepository,
    initialType: String?,
    private val templateId: Long?,
) : ViewModel() {

    // ── Fields ────────────────────────────────────────────────────────────────
    var type by mutableStateOf(EntryType.fromArg(initialType))
    /**
     * Defaults to the moment the view model is created. futureDate allows one minute past the
     * current time.
     */
    var dateMillis by mutableStateOf(System.currentTimeMillis())
    /** Duration as typed: h:mm:ss, m:ss, or a bare number of minutes. */
    var duration by mutableStateOf("")
    /** Distance in the display [unitSystem]. */
    var distance by mutableStateOf("")
    var steps by mutableStateOf("")
    var notes by mutableStateOf("")
    var saveAsTemplate by mutableStateOf(false)
    var templateName by mutableStateOf("")
    /** Name of the loaded template, if any. */
    var loadedTemplateName by mutableStateOf<String?>(null)
        private set

    // ── Save state ────────────────────────────────────────────────────────────
    var isSaving by mutableStateOf(false)
        private set
    var saved by mutableStateOf<SavedSession?>(null)
        private set

    /** Units the distance field is typed in; changes re-apply a loaded template. */
    var unitSystem: UnitSystem = UnitSystem.METRIC
        set(value) {
            // The unit is stored before re-applying, so the template's metric distance is
            // converted into the new unit.
            field = value
            // A template loads before the screen reports the unit; re-apply so its stored
            // metric distance is converted into the real unit instead of a guess.
            pendingTemplate?.let { applyTemplate(it) }
        }

    /** The template loaded at start, kept so it can be re-applied — see [unitSystem]. */
    private var pendingTemplate: SessionTemplate? = null

    init {
        if (templateId != null) {
            viewModelScope.launch {
                templateRepository.getTemplate(templateId)?.let { template ->
                    pendingTemplate = template
                    applyTemplate(template)
                }
            }
        }
    }

    /**
     * Loads a reusable template. For strength only the type, notes and name are taken over.
     */
    private fun applyTemplate(t: SessionTemplate) {
        type = EntryType.fromArg(t.type)
        notes = t.notes
        loadedTemplateName = t.name
        // Strength keeps whatever duration, distance and steps are already in the fields.
        if (type != EntryType.STRENGTH) {
            duration = if (t.durationSec > 0) formatDuration(t.durationSec) else ""
            distance = if (t.distanceMeters > 0) {
                Units.inputFromMeters(t.distanceMeters, unitSystem)
            } else ""
            steps = if (t.steps > 0) t.steps.toString() else ""
        }
    }

    // ── Derived values ────────────────────────────────────────────────────────

    /** The typed duration in seconds, or null if empty/unparsable. */
    val durationSec: Int? get() = parseDuration(duration)

    /** The typed distance in meters, or null if empty/invalid. */
    val distanceMeters: Double?
        get() = distance.trim()
            .takeIf { it.isNotEmpty() }
            ?.toDoubleOrNull()
            ?.takeIf { it >= 0 }
            ?.let { Units.metersFromInput(it, unitSystem) }

    /** The typed step count, or null if empty/invalid. */
    val stepCount: Int?
        get() = steps.trim()
            .takeIf { it.isNotEmpty() }
            ?.toIntOrNull()
            ?.takeIf { it >= 0 }

    /** True when a duration was typed but can't be read as a non-zero time. */
    val durationError: Boolean
        get() = duration.isNotBlank() && (durationSec == null || durationSec == 0)

    /** True when a distance was typed but isn't a valid number. */
    val distanceError: Boolean get() = distance.isNotBlank() && distanceMeters == null

    /** True when a steps value was typed but isn't a valid count. */
    val stepsError: Boolean get() = steps.isNotBlank() && stepCount == null

    /** True when [dateMillis] lies more than a minute in the future. */
    val futureDate: Boolean get() = dateMillis > System.currentTimeMillis() + 60 * 1000L

    /**
     * Human-readable reason the form can't be saved yet, or null when it is good.
     */
    val missingMessage: String?
        get() = when {
            // Checks run in order and only the first failing one is shown, so a future date hides
            // every other problem.
            futureDate -> "The session can't be in the future"
            type == EntryType.STRENGTH -> "Strength workouts are logged in their own editor"
            // A duration of "0" parses but is still rejected.
            durationSec.let { it == null || it == 0 } ->
                "Enter a duration (e.g. 01:43:34 or 45 for minutes)"
            // This runs before the distance-or-steps check, because an invalid value reads as null
            // and would otherwise show up as "missing".
            distanceError || stepsError -> "Check the distance and steps values"
            (distanceMeters ?: 0.0) <= 0.0 && (stepCount ?: 0) <= 0 ->
                "Enter a distance or step count"
            saveAsTemplate && templateName.isBlank() -> "Name your template"
            else -> null
        }

    /** A cardio session can be saved only with sensible, non-zero amounts. */
    val canSave: Boolean get() = missingMessage == null && !isSaving

    // ── Actions ───────────────────────────────────────────────────────────────

    /**
     * Saves the cardio session (plus a template when asked) and marks a loaded template as
     * used. Exposes the saved session via [saved] for the screen to navigate to.
     */
    fun save() {
        // isSaving is part of canSave, so a second tap while a save is running does nothing.
        if (!canSave) return
        isSaving = true

        // The screen is told about the save only at the end, after any template is stored and the
        // loaded one is marked used, so navigating away can't cut those writes short.
        viewModelScope.launch {
            val result = saveCardio()
            if (saveAsTemplate) saveTemplate()
            templateId?.let { templateRepository.markUsed(it) }
            isSaving = false
            saved = result
        }
    }

    private suspend fun saveCardio(): SavedSession {
        // save() runs only when canSave is true, so these fallbacks are reached only if a field
        // was cleared after the check.
        val sec = durationSec ?: 0
        val meters = distanceMeters ?: 0.0
        val stepCount = stepCount ?: 0
        // Stored as metric.
        val pace = CardioUtils.calculatePace(sec, meters)

        val profile = userProfileRepository.getProfile()
        val kcal = CalorieCalculator.sessionKcal(
            outdoor = type == EntryType.OUTDOOR,
            durationSec = sec,
            meters = meters,
            steps = stepCount,
            strideM = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M,
            weightKg = CalorieCalculator.weightOrDefault(profile?.weightKg),
        )
        val id = cardioRepository.saveCardioSession(
            CardioSession(
                date = dateMillis,
                type = type.storageType,
                durationSec = sec,
                distanceMeters = meters,
                steps = stepCount,
                avgPace = pace,
                caloriesBurned = kcal,
                notes = notes.trim(),
                manualEntry = true,
            ),
        )
        return SavedSession(isWorkout = false, id = id)
    }

    private suspend fun saveTemplate() {
        // A new template starts with the same created and last-used time.
        val now = System.currentTimeMillis()
        templateRepository.saveTemplate(
            SessionTemplate(
                name = templateName.trim(),
                type = type.storageType,
                notes = notes.trim(),
                durationSec = durationSec ?: 0,
                distanceMeters = distanceMeters ?: 0.0,
                steps = stepCount ?: 0,
                createdAt = now,
                lastUsedAt = now,
            ),
        )
    }

    companion object {
        /** Formats seconds as h:mm:ss for the duration field. */
        fun formatDuration(totalSec: Int): String =
            "%02d:%02d:%02d".format(totalSec / 3600, (totalSec % 3600) / 60, totalSec % 60)

        /**
         * Parses a duration string into seconds. Accepts h:mm:ss, m:ss, or a bare number of
         * minutes (so typing "45" logs 45 minutes, not 45 seconds). Returns null if any part
         * isn't a non-negative integer or the groups are malformed.
         */
        fun parseDuration(text: String): Int? {
            val t = text.trim()
            if (t.isEmpty()) return null
            // A part that isn't an integer returns null from parseDuration itself, not just from
            // the map lambda, so "1::2" and "1:ab" both give null.
            val parts = t.split(":").map { it.trim().toIntOrNull() ?: return null }
            if (parts.any { it < 0 }) return null
            return when (parts.size) {
                // "45" gives 2700 seconds.
                1 -> parts[0] * 60 // bare number = minutes
                // "5:30" gives 330; "1:75" gives null because seconds must stay below 60.
                2 -> if (parts[1] < 60) parts[0] * 60 + parts[1] else null // m:ss
                // "1:43:34" gives 3600 + 2580 + 34 = 6214. Hours have no upper bound.
                3 -> if (parts[1] < 60 && parts[2] < 60) parts[0] * 3600 + parts[1] * 60 + parts[2] else null
                else -> null
            }
        }
    }

    class Factory(
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val templateRepository: TemplateRepository,
        private val userProfileRepository: UserProfileRepository,
        private val initialType: String?,
        private val templateId: Long?,
    ) : ViewModelProvider.Factory {
        /**
         * The requested modelClass is ignored, and this factory always builds a
         * NewSessionViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            NewSessionViewModel(
                workoutRepository,
                cardioRepository,
                templateRepository,
                userProfileRepository,
                initialType,
                templateId,
            ) as T
    }
}
