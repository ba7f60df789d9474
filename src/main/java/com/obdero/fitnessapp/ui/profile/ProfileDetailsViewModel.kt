/*
 * Loads the stored profile and settings once, copies them into Compose state that the screen
 * edits, and writes everything back when saved. The init coroutine fills every field, takes a
 * snapshot of the editable values and then sets loaded. The derived getters (validation errors,
 * isDirty and canSave) read the current fields on every access. save runs only when canSave holds
 * and no save is in progress. It writes the profile, then the settings, step notification and
 * reminder schedule, and finally resets the baseline values and the snapshot.
 */
package com.obdero.fitnessapp.ui.profile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler
import com.obdero.fitnessapp.steps.StepNotification
import com.obdero.fitnessapp.units.HeightDraft
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.HeightUnits
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.units.WeightDraft
import com.obdero.fitnessapp.units.WeightUnit
import com.obdero.fitnessapp.units.WeightUnits
import kotlinx.coroutines.launch

/** Edits stage locally and persist on save. */
class ProfileDetailsViewModel(
    application: Application,
    private val userProfileRepository: UserProfileRepository,
    private val settingsRepository: SettingsRepository,
) : AndroidViewModel(application) {

    /**
     * isDirty and canSave both require loaded, so nothing counts as changed or can be saved before
     * the init coroutine has copied the stored values in.
     */
    var loaded by mutableStateOf(false)
        private set
    var unitSystem by mutableStateOf(UnitSystem.METRIC)
        private set
    var displayName by mutableStateOf("")
    var height by mutableStateOf(HeightDraft(HeightUnit.CM))
    var weight by mutableStateOf(WeightDraft(WeightUnit.KG))
    var stride by mutableStateOf("")
    var waterGoal by mutableStateOf("")
    var dateOfBirth by mutableStateOf<Long?>(null)
    var remindersEnabled by mutableStateOf(false)
    var reminderHour by mutableStateOf(18)
    var reminderMinute by mutableStateOf(0)
    var hapticFeedback by mutableStateOf(true)
    var shareActivityData by mutableStateOf(true)
    var stepNotification by mutableStateOf(true)
    var simpleNotifications by mutableStateOf(false)
    var friendNotifications by mutableStateOf(true)

    /**
     * The first element is the stored value and the second is the label; an empty first element is
     * saved as null.
     */
    var sex by mutableStateOf<Pair<String, String>>("" to "Prefer not to say") // value to label
    var pregnant by mutableStateOf(false)
    var breastfeeding by mutableStateOf(false)

    /** Water goal as loaded from storage; save compares the current goal against it. */
    private var loadedWaterGoal = ""

    var waterFollowsSuggestion by mutableStateOf(false)
        private set
    var suggestedWaterMl by mutableStateOf<Int?>(null)
        private set
    var isSaving by mutableStateOf(false)
        private set
    var saved by mutableStateOf(false)
        private set

    /**
     * Holds the editable values as they were at load or at the last save; isDirty compares a fresh
     * snapshot against it.
     */
    private var initialSnapshot = emptyList<Any?>()

    /**
     * storedHeightCm and storedWeightKg keep the raw stored numbers, using 0.0 when there is no
     * profile. storedHeight and storedWeight keep what the drafts converted back to at that
     * moment. If a draft still yields that same number at save time, the raw value is written, so
     * converting through display units does not alter an untouched measurement.
     */
    private var storedHeightCm = 0.0
    private var storedHeight: Double? = null
    private var storedWeightKg = 0.0
    private var storedWeight: Double? = null

    init {
        viewModelScope.launch {
            val profile = userProfileRepository.getProfile()
            val settings = settingsRepository.current()
            unitSystem = settings.unitSystem
            displayName = profile?.fullName.orEmpty()
            height = HeightDraft.of(profile?.heightCm, HeightUnits.effectiveUnit(settings.heightUnit, unitSystem))
            weight = WeightDraft.of(profile?.weightKg, WeightUnits.effectiveUnit(settings.weightUnit, unitSystem))
            storedHeightCm = profile?.heightCm ?: 0.0
            // This is read back from the draft rather than the profile so that it equals what save
            // will read from an unedited draft.
            storedHeight = height.heightCm
            storedWeightKg = profile?.weightKg ?: 0.0
            storedWeight = weight.weightKg
            // The stride field is filled only when the profile marks its stride as custom;
            // otherwise it stays empty and the height-based value applies.
            stride = profile?.takeIf { it.strideCustom }?.strideLengthM
                ?.let { Units.strideValue(it, unitSystem) }.orEmpty()
            waterGoal = profile?.dailyWaterGoalMl?.toString().orEmpty()
            loadedWaterGoal = waterGoal
            sex = when (profile?.sex) {
                "female" -> "female" to "Female"
                "male" -> "male" to "Male"
                else -> "" to "Prefer not to say"
            }
            pregnant = profile?.pregnant == true
            breastfeeding = profile?.breastfeeding == true
            waterFollowsSuggestion = profile?.waterGoalSuggested == true
            // This stays null when there is no profile or no suggestion for it.
            suggestedWaterMl = profile?.let { WaterGoalRepository.suggestionFor(it)?.baseMl }
            dateOfBirth = profile?.dateOfBirth
            remindersEnabled = settings.workoutRemindersEnabled
            reminderHour = settings.reminderHour
            reminderMinute = settings.reminderMinute
            hapticFeedback = settings.hapticFeedback
            shareActivityData = settings.shareActivityData
            stepNotification = settings.stepNotification
            simpleNotifications = settings.simpleNotifications
            friendNotifications = settings.friendNotifications
            // The snapshot is taken after every field is set and before loaded turns true, so
            // isDirty starts out false.
            initialSnapshot = snapshot()
            loaded = true
        }
    }

    // region Derived
    val heightStride: String?
        get() {
            // Returns null when the height draft gives no centimetres or is invalid. Otherwise it
            // returns the stride computed from height, formatted for the unit system, so it can be
            // compared with the typed text.
            val cm = height.heightCm ?: return null
            if (!height.isValid) return null
            return Units.strideValue(UserProfileRepository.calculateStrideLengthM(cm), unitSystem)
        }

    private val customStrideM: Double?
        get() {
            val input = stride.trim()
            // Text equal to the height-derived stride counts as no custom stride, so saving passes
            // null instead of pinning that value.
            if (input.isEmpty() || input == heightStride) return null
            return input.toDoubleOrNull()?.let { Units.strideMFromInput(it, unitSystem) }
        }

    val heightError get() = !height.isValid
    val weightError get() = !weight.isValid
    /**
     * Empty, non-numeric, zero or negative text is an error. For example, "0" maps to false and
     * "abc" maps to null, and both differ from true.
     */
    val waterError get() = waterGoal.toIntOrNull()?.let { it > 0 } != true
    val strideError: Boolean
        get() {
            // Blank input, or input matching the suggestion, is accepted. Unparsable text makes
            // customStrideM null, which is an error. Anything else must convert to between 0.30
            // and 1.50 metres inclusive, so a value converting to 1.6 m is rejected.
            if (stride.isBlank() || stride.trim() == heightStride) return false
            val value = customStrideM ?: return true
            return value !in MIN_STRIDE_M..MAX_STRIDE_M
        }

    val isDirty get() = loaded && snapshot() != initialSnapshot
    /**
     * Because waterError must be false here, the later waterGoal.toInt() in save cannot fail.
     */
    val canSave get() = loaded && displayName.isNotBlank() && !heightError && !weightError && !waterError && !strideError
    // endregion

    fun save() {
        // isSaving is set before the coroutine starts, so a second tap in the meantime returns
        // here.
        if (!canSave || isSaving) return
        val newHeight = height.heightCm ?: return
        val heightCm = if (newHeight == storedHeight) storedHeightCm else newHeight
        val newWeight = weight.weightKg ?: return
        val weightKg = if (newWeight == storedWeight) storedWeightKg else newWeight
        isSaving = true
        viewModelScope.launch {
            // pregnant and breastfeeding are saved as false unless the selected value is female,
            // whatever the toggles show.
            val female = sex.first == "female"
            userProfileRepository.updateDetails(
                fullName = displayName.trim(),
                heightCm = heightCm,
                weightKg = weightKg,
                dateOfBirth = dateOfBirth,
                dailyWaterGoalMl = waterGoal.toInt(),
                sex = sex.first.ifEmpty { null },
                pregnant = female && pregnant,
                breastfeeding = female && breastfeeding,
                waterGoalManual = waterGoal != loadedWaterGoal,
                customStrideM = customStrideM,
            )
            // Let the signed-in session bring its water goal in line with the updated profile.
            getApplication<FitnessApplication>().signedInSession()?.waterGoalRepository?.reconcile()
            // After the update this becomes the new baseline, so saving again without editing the
            // goal does not mark it manual.
            loadedWaterGoal = waterGoal
            settingsRepository.setBodyUnits(height.unit, weight.unit)
            settingsRepository.setHapticFeedback(hapticFeedback)
            settingsRepository.setShareActivityData(shareActivityData)
            settingsRepository.setStepNotification(stepNotification)
            settingsRepository.setSimpleNotifications(simpleNotifications)
            settingsRepository.setFriendNotifications(friendNotifications)
            // This runs after the step notification setting has been written.
            StepNotification.sync(getApplication())
            settingsRepository.setWorkoutReminder(remindersEnabled, reminderHour, reminderMinute)
            // The reminder is scheduled with the same values that were just stored.
            WorkoutReminderScheduler.apply(getApplication(), remindersEnabled, reminderHour, reminderMinute)
            // These values become the new baseline, so the next save and isDirty measure against
            // what was just written.
            storedHeightCm = heightCm
            storedHeight = height.heightCm
            storedWeightKg = weightKg
            storedWeight = weight.weightKg
            initialSnapshot = snapshot()
            isSaving = false
            // saved is a one-shot signal for the screen; it stays true until consumeSaved clears
            // it.
            saved = true
        }
    }

    fun consumeSaved() {
        saved = false
    }

    /**
     * Height and weight enter as converted numbers rather than drafts, so a change that yields the
     * same centimetres or kilograms does not count as dirty.
     */
    private fun snapshot(): List<Any?> = listOf(
        displayName, height.heightCm, weight.weightKg, stride, waterGoal, dateOfBirth, remindersEnabled,
        reminderHour, reminderMinute, hapticFeedback, shareActivityData, stepNotification,
        simpleNotifications, friendNotifications, sex, pregnant, breastfeeding,
    )

    /**
     * Builds the view model with the given dependencies for whatever class is requested; the cast
     * is unchecked.
     */
    class Factory(
        private val application: Application,
        private val userProfileRepository: UserProfileRepository,
        private val settingsRepository: SettingsRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ProfileDetailsViewModel(application, userProfileRepository, settingsRepository) as T
    }

    companion object {
        /**
         * These are the inclusive bounds in metres that strideError applies to a custom stride.
         */
        const val MIN_STRIDE_M = 0.30
        const val MAX_STRIDE_M = 1.50
    }
}
