package com.obdero.fitnessapp.calories

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object CalorieCalculator {

    /** Used when no positive weight is known. */
    const val DEFAULT_WEIGHT_KG = 70.0

    /** Kilocalories per litre of oxygen. */
    const val KCAL_PER_LITRE_O2 = 5.0

    /** Steps per minute at or above which movement is treated as running. */
    const val RUNNING_CADENCE = 140

    /**
     * Net rates: the resting share is excluded, so zero speed costs nothing.
     */
    const val WALKING_VO2_PER_SPEED = 0.1 // ml O2 · kg⁻¹ · min⁻¹ per m/min of net walking
    const val RUNNING_VO2_PER_SPEED = 0.2 // ml O2 · kg⁻¹ · min⁻¹ per m/min of net running
    /** GPS speed at or above which movement is treated as running. */
    const val RUNNING_SPEED_M_PER_MIN = 134.0 // 8.04 km/h
    /** Running strides are taken as this much longer than the given stride. */
    const val RUNNING_STRIDE_FACTOR = 1.3

    /** MET value assumed for strength training. */
    const val STRENGTH_MET = 3.5

    /** Steps per minute assumed for walking when no time is known. */
    const val WALKING_CADENCE = 100

    /** Standing disclaimer for the estimates. */
    const val ABOUT = "Active calories, estimated from your steps, speed and weight. " +
        "Phone-based estimates can be off by 20% or more."

    /** [weightKg] if it is positive, otherwise [DEFAULT_WEIGHT_KG]. */
    fun weightOrDefault(weightKg: Double?): Double =
        weightKg?.takeIf { it > 0.0 } ?: DEFAULT_WEIGHT_KG

    /**
     * Speed times minutes is distance, so the result is distance-priced; with one minute, speed
     * acts as metres, e.g. 1000 m at 70 kg gives 35 kcal.
     */
    fun walkingKcal(speedMPerMin: Double, minutes: Double, weightKg: Double): Double =
        kcal(speedMPerMin * WALKING_VO2_PER_SPEED, minutes, weightKg)

    fun runningKcal(speedMPerMin: Double, minutes: Double, weightKg: Double): Double =
        kcal(speedMPerMin * RUNNING_VO2_PER_SPEED, minutes, weightKg)

    /**
     * Net kcal: net VO2 (ml O2 · kg⁻¹ · min⁻¹) scaled by [weightKg] and
     * [minutes] gives litres of O2, priced at [KCAL_PER_LITRE_O2].
     */
    private fun kcal(netVo2: Double, minutes: Double, weightKg: Double): Double {
        // Any non-positive input yields 0, so a negative stride or weight never gives negative
        // kcal.
        if (netVo2 <= 0.0 || minutes <= 0.0 || weightKg <= 0.0) return 0.0
        // E.g. net VO2 40 at 70 kg for 10 min: 28 L, 140 kcal.
        val litresOfO2 = netVo2 * weightKg * minutes / 1000.0
        return litresOfO2 * KCAL_PER_LITRE_O2
    }

    /** True when [steps] over [minutes] reach [RUNNING_CADENCE]. */
    fun isRunningCadence(steps: Int, minutes: Double): Boolean =
        minutes > 0.0 && steps >= RUNNING_CADENCE * minutes

    /**
     * kcal for a whole session: priced by distance when outdoors or when
     * there are no steps, otherwise by steps.
     */
    fun sessionKcal(
        outdoor: Boolean,
        durationSec: Int,
        meters: Double,
        steps: Int,
        strideM: Double,
        weightKg: Double,
    ): Double {
        val minutes = durationSec / 60.0
        val byDistance = meters > 0.0
        val bySteps = steps > 0
        // && binds tighter than ||: distance wins outdoors, and indoors only when there are no
        // steps.
        return if (outdoor && byDistance || !bySteps && byDistance) {
            // With no elapsed time the metres are priced at the walking rate per metre.
            if (minutes > 0.0) gpsKcal(meters, durationSec.toDouble(), weightKg)
            else walkingKcal(meters, 1.0, weightKg)
        } else if (bySteps) {
            if (minutes > 0.0) stepsKcal(steps, minutes, strideM, weightKg)
            else walkingStepsKcal(steps, strideM, weightKg)
        } else {
            0.0
        }
    }

    /** kcal for GPS distance, speed-classified: at or above
     * [RUNNING_SPEED_M_PER_MIN] it is running, below it walking. */
    fun gpsKcal(meters: Double, seconds: Double, weightKg: Double): Double {
        if (meters <= 0.0 || seconds <= 0.0) return 0.0
        val minutes = seconds / 60.0
        // E.g. 2000 m in 600 s is 200 m/min, which counts as running.
        val speed = meters / minutes // m/min
        return if (speed >= RUNNING_SPEED_M_PER_MIN) runningKcal(speed, minutes, weightKg)
        else walkingKcal(speed, minutes, weightKg)
    }

    /** kcal for a walking/running distance split (time unknown): each leg
     * priced by its own rate per metre. */
    fun splitDistanceKcal(walkingMeters: Double, runningMeters: Double, weightKg: Double): Double =
        walkingKcal(walkingMeters.coerceAtLeast(0.0), 1.0, weightKg) +
            runningKcal(runningMeters.coerceAtLeast(0.0), 1.0, weightKg)

    /**
     * kcal for a strength-training window, from elapsed time (steps don't
     * count here), net of the resting 1 MET. Returns 0 when there is no
     * weight or no time.
     */
    fun strengthKcal(seconds: Int, weightKg: Double): Double {
        if (seconds <= 0 || weightKg <= 0.0) return 0.0
        // Net MET times kg gives kcal per hour, e.g. 2.5 × 70 = 175 kcal for 3600 s.
        return (STRENGTH_MET - 1.0) * weightKg * seconds / 3600.0
    }

    /** Steps with no known duration, taken at [WALKING_CADENCE]. */
    fun walkingStepsKcal(steps: Int, strideM: Double, weightKg: Double): Double {
        if (steps <= 0) return 0.0
        // The cadence cancels out: speed times minutes is steps × stride, e.g. 1000 steps × 0.75 m
        // at 70 kg gives 26.25 kcal.
        val minutes = steps / WALKING_CADENCE.toDouble()
        return walkingKcal(steps * strideM / minutes, minutes, weightKg)
    }

    /** Steps with no known duration, taken at [RUNNING_CADENCE] with the running stride. */
    fun runningStepsKcal(steps: Int, strideM: Double, weightKg: Double): Double {
        if (steps <= 0) return 0.0
        val minutes = steps / RUNNING_CADENCE.toDouble()
        return runningKcal(steps * strideM * RUNNING_STRIDE_FACTOR / minutes, minutes, weightKg)
    }

    /** Daily steps: [runningSteps] of them are priced as running, the rest as walking. */
    fun daySteps(steps: Int, runningSteps: Int, strideM: Double, weightKg: Double): Double {
        // Keeps both legs non-negative; negative steps make both legs price as 0.
        val running = runningSteps.coerceIn(0, steps.coerceAtLeast(0))
        return walkingStepsKcal(steps - running, strideM, weightKg) +
            runningStepsKcal(running, strideM, weightKg)
    }

    fun bucketsKcal(buckets: Iterable<StepBucket>, strideM: Double, weightKg: Double): Double =
        buckets.sumOf { stepsKcal(it.steps, it.minutes, strideM, weightKg) }

    /**
     * kcal for [steps] taken over [minutes]: at running cadence they are
     * priced as running with the longer running stride, otherwise as walking.
     */
    fun stepsKcal(steps: Int, minutes: Double, strideM: Double, weightKg: Double): Double {
        // This guard keeps isRunningCadence from judging a zero-minute bucket.
        if (steps <= 0 || minutes <= 0.0 || strideM <= 0.0) return 0.0
        return if (isRunningCadence(steps, minutes)) {
            // Running distance uses the stride scaled by RUNNING_STRIDE_FACTOR, e.g. 0.75 m
            // becomes 0.975 m.
            runningKcal(steps * strideM * RUNNING_STRIDE_FACTOR / minutes, minutes, weightKg)
        } else {
            walkingKcal(steps * strideM / minutes, minutes, weightKg)
        }
    }
}
