package com.obdero.fitnessapp.stats

import com.obdero.fitnessapp.calories.CalorieCalculator
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.DailyStepsDao
import com.obdero.fitnessapp.data.StepBucketDao
import com.obdero.fitnessapp.data.UserProfileDao
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.WorkoutDao
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Bridge from the DAOs to [ActivityTotals]. Combines all five
 *  data streams into a single [ActivityTotals] snapshot. */
class ActivityTotalsRepository(
    cardioDao: CardioDao,
    workoutDao: WorkoutDao,
    dailyStepsDao: DailyStepsDao,
    userProfileDao: UserProfileDao,
    stepBucketDao: StepBucketDao,
) {
    /** Reactive stream — composes all step / cardio / workout / profile
     *  / bucket flows into one [ActivityTotals]. Step rows are collapsed
     *  into Maps keyed by date. */
    val totals: Flow<ActivityTotals> = combine(
        dailyStepsDao.observeRange(LocalDate.MIN, LocalDate.MAX).map { rows ->
            rows.associate { it.date to it.steps.toInt() }
        },
        cardioDao.observeCardioSessions(),
        workoutDao.observeSessions(),
        userProfileDao.observe().map { profile ->
            val stride = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
            // With no profile, null is passed here, so the fallback weight is left to
            // weightOrDefault, just as stride falls back to 0.75 m above.
            val weight = CalorieCalculator.weightOrDefault(profile?.weightKg)
            // Stride and weight travel as one Pair so the profile is a single input to combine.
            // The lambda reads dims.first as stride and dims.second as weight, so swapping this
            // order would silently swap the two fields.
            stride to weight
        },
        stepBucketDao.observeRunningSteps().map { rows ->
            rows.associate { it.date to ActivityTotals.RunningSteps(it.allSteps, it.outsideSessionSteps) }
        },
    ) { dailySteps, cardio, workouts, dims, runningSteps ->
        ActivityTotals(
            counterSteps = dailySteps,
            cardio = cardio,
            workouts = workouts,
            strideMeters = dims.first,
            weightKg = dims.second,
            runningSteps = runningSteps,
        )
    }

    /** Snapshot for one-off reads. */
    suspend fun current(): ActivityTotals = totals.first()
}
