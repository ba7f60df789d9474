/*
 * Runs a multi-step profile setup form and saves the result as one user profile. Each edit handler
 * updates a Compose state field and writes the same value into the SavedStateHandle, and the
 * constructor reads those keys back, so both must use the same keys. next, skipBirthday and back
 * move between steps through goTo. goTo also fills in the water goal the first time the user
 * reaches that step. On the last step, finish claims the username, saves the profile and then
 * stores the chosen units. isSaving, saveError and saved report progress to the UI.
 */
package com.obdero.fitnessapp.ui.profile

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.friends.FriendIds
import com.obdero.fitnessapp.friends.UsernameClaims
import com.obdero.fitnessapp.hydration.WaterGoal
import com.obdero.fitnessapp.hydration.WaterGoalCalculator
import com.obdero.fitnessapp.hydration.WaterGoalInput
import com.obdero.fitnessapp.units.HeightDraft
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.WeightDraft
import com.obdero.fitnessapp.units.WeightUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Drives the profile setup steps: name, height, weight, birthday and the
 * water goal, which starts from a suggestion the user can override.
 *
 * The entered values are kept in [SavedStateHandle] so the flow survives
 * process death.
 */
class ProfileSetupViewModel(
    private val userProfileRepository: UserProfileRepository,
    private val state: SavedStateHandle,
    private val saveUnits: suspend (HeightUnit, WeightUnit) -> Unit,
    defaultHeightUnit: HeightUnit,
    defaultWeightUnit: WeightUnit,
    private val usernameFree: suspend (String) -> Boolean? = { null },
    private val claimUsername: suspend (String) -> UsernameClaims.Result? = { null },
) : ViewModel() {

    // The step is stored as its ordinal and read back from SetupStep.entries, so reordering the
    // enum changes which screen a restored flow reopens. A missing key starts at ordinal 0.
    var step by mutableStateOf(
        SetupStep.entries[state[K_STEP] ?: 0]
    )
        private set
    // One-based for display: ordinal 0 shows as step 1 of stepCount.
    val stepNumber get() = step.ordinal + 1
    val stepCount get() = SetupStep.entries.size
    val isLastStep get() = step == SetupStep.entries.last()

    var fullName by mutableStateOf(state[K_NAME] ?: "")
        private set
    var username by mutableStateOf(state[K_USERNAME] ?: "")
        private set

    /** The registry rule plus the fact that it's already taken (live check). */
    val usernameError: String?
        get() = when {
            // The taken check comes first, so a name that passes the format rule but is already
            // registered still shows an error.
            usernameTaken -> "That username is taken"
            username.isBlank() -> null // blank shows nothing; canContinue gates it
            else -> FriendIds.usernameProblem(username)
        }

    // next sets this when the live check answers false, and finish sets it when the claim returns
    // TAKEN. Any edit to the username clears it.
    var usernameTaken by mutableStateOf(false)
        private set

    // Height and weight are captured in whatever unit the user picks; the
    // converted values are used for the profile on save.
    var height by mutableStateOf(
        HeightDraft(
            unit = state.get<String>(K_HEIGHT_UNIT)?.let { HeightUnit.valueOf(it) } ?: defaultHeightUnit,
            feet = state[K_FEET] ?: "",
            inches = state[K_INCHES] ?: "",
            cm = state[K_CM] ?: "",
        ),
    )
        private set

    var weight by mutableStateOf(
        WeightDraft(
            unit = state.get<String>(K_WEIGHT_UNIT)?.let { WeightUnit.valueOf(it) } ?: defaultWeightUnit,
            text = state[K_WEIGHT] ?: "",
        ),
    )
        private set

    // Null means no birthday, and skipBirthday stores exactly that. Only the BIRTHDAY step
    // requires a non-null value.
    var dateOfBirth by mutableStateOf(state.get<Long>(K_DOB))
        private set

    var waterGoalMl by mutableStateOf(state[K_WATER] ?: "")
        private set
    // This is a plain field, not observable state, because only goTo reads it. It is persisted so
    // that a restored flow does not overwrite a goal the user typed.
    private var waterEdited = state[K_WATER_EDITED] ?: false

    var isSaving by mutableStateOf(false)
        private set
    var checkingUsername by mutableStateOf(false)
        private set
    var saveError by mutableStateOf<String?>(null)
        private set
    var saved by mutableStateOf(false)
        private set

    /** Suggested water goal for the entered body stats, if computable. */
    private val waterSuggestion: WaterGoal?
        get() = WaterGoalCalculator.suggest(
            WaterGoalInput(weightKg = weight.weightKg ?: 0.0, heightCm = height.heightCm ?: 0.0),
        )

    // Uses the generic wording whenever the calculator returns no suggestion.
    val waterExplanation: String
        get() = waterSuggestion
            ?.let { "Suggested from your weight (${it.why}). Change it if you like." }
            ?: "A common starting point. Change it if you like."

    // An empty field shows no error, but canContinue still blocks it.
    val waterError: String?
        get() = waterGoalMl.takeIf { it.isNotEmpty() }?.let {
            val value = it.toIntOrNull()
            // Example: "300" and "9999" both produce the range message, while "2500" returns null.
            if (value == null || value !in WATER_RANGE) {
                "Enter a goal between ${WATER_RANGE.first} and ${WATER_RANGE.last} ml"
            } else {
                null
            }
        }

    val canContinue: Boolean
        get() = !isSaving && when (step) {
            // The NAME step also waits for any username check in flight, so repeated taps cannot
            // start a second check.
            SetupStep.NAME -> fullName.isNotBlank() && username.isNotBlank() && usernameError == null && !checkingUsername
            SetupStep.HEIGHT -> height.isValid
            SetupStep.WEIGHT -> weight.isValid
            SetupStep.BIRTHDAY -> dateOfBirth != null
            // An empty or non-numeric entry gives null, and a null Int is never in the range, so
            // the step is blocked.
            SetupStep.WATER -> waterGoalMl.toIntOrNull() in WATER_RANGE
        }

    fun onFullNameChange(value: String) {
        fullName = value
        state[K_NAME] = value
    }

    fun onUsernameChange(value: String) {
        username = value
        usernameTaken = false // a fresh edit re-qualifies for the live check
        state[K_USERNAME] = value
    }

    fun onHeightChange(value: HeightDraft) {
        height = value
        // All three height text fields are saved whatever the current unit is, so the values
        // entered under the other unit are kept too.
        state[K_HEIGHT_UNIT] = value.unit.name
        state[K_FEET] = value.feet
        state[K_INCHES] = value.inches
        state[K_CM] = value.cm
    }

    fun onWeightChange(value: WeightDraft) {
        weight = value
        state[K_WEIGHT_UNIT] = value.unit.name
        state[K_WEIGHT] = value.text
    }

    fun onDateOfBirthChange(value: Long?) {
        dateOfBirth = value
        state[K_DOB] = value
    }

    fun onWaterGoalChange(value: String) {
        // Keeps digits only and at most four of them, so "2,5000" becomes "2500". Any keystroke
        // marks the goal as user-edited.
        waterGoalMl = value.filter(Char::isDigit).take(4)
        waterEdited = true
        state[K_WATER] = waterGoalMl
        state[K_WATER_EDITED] = true
    }

    fun next() {
        if (!canContinue) return
        // The last step saves instead of advancing. The NAME step advances only after the
        // asynchronous availability check.
        if (isLastStep) finish() else if (step == SetupStep.NAME) {
            // Check whether the name is taken before moving on. Proceeds
            // quietly if the check itself can't give an answer.
            checkingUsername = true
            viewModelScope.launch {
                // The default usernameFree returns null. Null and true both let the user move on,
                // and only false blocks.
                val free = usernameFree(username.trim())
                checkingUsername = false
                if (free == false) {
                    usernameTaken = true
                } else {
                    // This advances from whatever step is current when the check returns, not
                    // necessarily the step at launch.
                    goTo(SetupStep.entries[step.ordinal + 1])
                }
            }
        } else {
            goTo(SetupStep.entries[step.ordinal + 1])
        }
    }

    /** The birthday step accepts an empty value instead of [next]. */
    fun skipBirthday() {
        // The method does nothing outside the birthday step, so a stray call cannot clear the date
        // elsewhere.
        if (step != SetupStep.BIRTHDAY) return
        onDateOfBirthChange(null)
        goTo(SetupStep.entries[step.ordinal + 1])
    }

    /** True when a step was popped, false when already on the first screen. */
    fun back(): Boolean {
        // Back is refused while a save is running, so the user cannot leave the last step
        // mid-save.
        if (step.ordinal == 0 || isSaving) return false
        goTo(SetupStep.entries[step.ordinal - 1])
        return true
    }

    private fun goTo(target: SetupStep) {
        // Any navigation clears an old save error, so a failure message does not follow the user
        // to another step.
        saveError = null
        // Pre-fill the suggestion when the user reaches the water step,
        // unless they have already edited the goal themselves.
        if (target == SetupStep.WATER && !waterEdited) {
            // Uses the calculator's base amount, or the app default when there is no suggestion.
            // The value is written to saved state, so it survives a restore.
            waterGoalMl = (waterSuggestion?.baseMl ?: UserProfileDefaults.DEFAULT_WATER_GOAL_ML).toString()
            state[K_WATER] = waterGoalMl
        }
        step = target
        state[K_STEP] = target.ordinal
    }

    private fun finish() {
        // If height or weight cannot be converted, or the goal is not a number, finish returns
        // without setting isSaving. The UI then shows no change.
        val cm = height.heightCm ?: return
        val kg = weight.weightKg ?: return
        val water = waterGoalMl.toIntOrNull() ?: return
        isSaving = true
        saveError = null
        viewModelScope.launch {
            try {
                // Claim the username before saving the profile.
                if (claimUsername(username.trim()) == UsernameClaims.Result.TAKEN) {
                    // A TAKEN claim sends the user back to NAME with the error shown. goTo leaves
                    // the water goal and waterEdited as they are. A null claim result carries on
                    // with the save.
                    usernameTaken = true
                    goTo(SetupStep.NAME)
                    return@launch
                }
                userProfileRepository.saveProfile(
                    fullName = fullName.trim(),
                    username = username.trim(),
                    heightCm = cm,
                    weightKg = kg,
                    dailyWaterGoalMl = water,
                    dateOfBirth = dateOfBirth,
                )
                // Remember the chosen display units for the rest of the app.
                runCatching { saveUnits(height.unit, weight.unit) }
                // saved is set only after saveProfile returns. A failure in saveUnits is absorbed
                // by runCatching and does not undo the save.
                saved = true
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than caught by the handler below, so a cleared
                // scope is not reported as a failed save.
                throw e
            } catch (e: Exception) {
                // Only the exception class is logged, not its message.
                Log.w(TAG, "Saving the profile failed: ${e::class.simpleName}")
                saveError = "Couldn't save your profile. Try again."
            } finally {
                // Runs on every exit path, including the return for a taken username and
                // cancellation, so the form never stays locked.
                isSaving = false
            }
        }
    }

    companion object {
        private const val TAG = "ProfileSetup"
        /**
         * Inclusive on both ends. Because input is capped at four digits, the largest value a user
         * can type is 9999, which is outside the range.
         */
        val WATER_RANGE = 500..6000

        /**
         * These keys link each handler's writes to the constructor's reads. Renaming one drops
         * that value on the next restore.
         */
        private const val K_STEP = "step"
        private const val K_NAME = "fullName"
        private const val K_USERNAME = "username"
        private const val K_HEIGHT_UNIT = "heightUnit"
        private const val K_FEET = "feet"
        private const val K_INCHES = "inches"
        private const val K_CM = "cm"
        private const val K_WEIGHT_UNIT = "weightUnit"
        private const val K_WEIGHT = "weight"
        private const val K_DOB = "dateOfBirth"
        private const val K_WATER = "waterGoalMl"
        private const val K_WATER_EDITED = "waterEdited"

        fun factory(
            userProfileRepository: UserProfileRepository,
            saveUnits: suspend (HeightUnit, WeightUnit) -> Unit,
            defaultHeightUnit: HeightUnit,
            defaultWeightUnit: WeightUnit,
            usernameFree: suspend (String) -> Boolean? = { null },
            claimUsername: suspend (String) -> UsernameClaims.Result? = { null },
        ): ViewModelProvider.Factory = viewModelFactory {
            // createSavedStateHandle takes the handle from the creation extras, so the saved
            // fields are scoped to this ViewModel's owner.
            initializer {
                ProfileSetupViewModel(
                    userProfileRepository = userProfileRepository,
                    state = createSavedStateHandle(),
                    saveUnits = saveUnits,
                    defaultHeightUnit = defaultHeightUnit,
                    defaultWeightUnit = defaultWeightUnit,
                    usernameFree = usernameFree,
                    claimUsername = claimUsername,
                )
            }
        }
    }
}
