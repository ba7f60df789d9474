package com.obdero.fitnessapp.hydration

import kotlin.math.roundToInt

/**
 * Day-aware hydration goal:
 *  - base = 33 ml per kg of effective weight.
 *  - Above BMI 30, the weight at BMI 30 replaces the real weight.
 *  - Sex floors (2000 men / 1600 women, 1800 when unknown) apply when the per-kg number is low.
 *  - Pregnancy (+300 ml) and breastfeeding (+700 ml) premiums, base capped at 4000 ml.
 *  - 10 ml per session minute on top, day total capped at 5000 ml.
 */
object WaterGoalCalculator {

    const val ML_PER_KG = 33
    const val BMI_CAP = 30.0
    const val BASE_CAP_ML = 4000
    const val DAY_CAP_ML = 5000
    const val PREGNANT_EXTRA_ML = 300
    const val BREASTFEEDING_EXTRA_ML = 700
    const val ML_PER_SESSION_MINUTE = 10

    /** Minimum by sex: 2000 men / 1600 women, 1800 when sex is unknown. */
    fun floorMl(sex: Sex?): Int = when (sex) {
        Sex.MALE -> 2000
        Sex.FEMALE -> 1600
        null -> 1800
    }

    fun suggest(input: WaterGoalInput): WaterGoal? {
        // Zero or negative sizes return null, which also keeps the BMI division away from zero.
        if (input.weightKg <= 0.0 || input.heightCm <= 0.0) return null
        val heightM = input.heightCm / 100.0
        val bmi = input.weightKg / (heightM * heightM)
        val effectiveWeight =
            if (bmi <= BMI_CAP) input.weightKg else heightM * BMI_CAP * heightM
        val perKg = ML_PER_KG * effectiveWeight
        val floor = floorMl(input.sex)
        // 45 kg gives 1485 ml, which is below a woman's 1600 ml floor, so 1600 is used.
        var base = perKg.coerceAtLeast(floor.toDouble())
        if (input.pregnant) base += PREGNANT_EXTRA_ML
        if (input.breastfeeding) base += BREASTFEEDING_EXTRA_ML
        // Premiums come after the floor, then the 4000 ml cap applies.
        base = base.coerceAtMost(BASE_CAP_ML.toDouble())

        val workoutExtra = input.sessionMinutesToday.coerceAtLeast(0) * ML_PER_SESSION_MINUTE
        val baseMl = round50(base).coerceAtMost(BASE_CAP_ML)
        // The extra is added before rounding. 3207.6 + 60 min × 10 = 3807.6, which rounds to 3800.
        val todayMl = round50(base + workoutExtra).coerceAtMost(DAY_CAP_ML)

        val why = buildString {
            append(
                if (perKg < floor) {
                    val who = when (input.sex) {
                        Sex.MALE -> "men"
                        Sex.FEMALE -> "women"
                        null -> "adults"
                    }
                    "Minimum for $who, food covers the rest"
                } else if (bmi > BMI_CAP) {
                    "$ML_PER_KG ml per kg · ${oneDecimal(effectiveWeight)} kg (your weight at BMI 30)"
                } else {
                    "$ML_PER_KG ml per kg · ${oneDecimal(effectiveWeight)} kg"
                }
            )
            when {
                // Both premiums together add 300 + 700 = 1000 ml.
                input.pregnant && input.breastfeeding -> append(" · +1,000 ml")
                input.pregnant -> append(" · +$PREGNANT_EXTRA_ML ml pregnancy")
                input.breastfeeding -> append(" · +$BREASTFEEDING_EXTRA_ML ml breastfeeding")
            }
        }
        // After the day cap, the extra can be less than minutes × 10. For example, 3900 + 1500 is
        // capped to 5000, so the extra is 1100.
        return WaterGoal(baseMl, todayMl, (todayMl - baseMl).coerceAtLeast(0), effectiveWeight, why)
    }

    /**
     * The day's target as training accrues: base + 10 ml per session minute, on the
     * 50 ml grid, capped at 5000 ml unless the base itself is already higher.
     */
    fun withWorkout(baseMl: Int, sessionMinutesToday: Int): Int =
        round50(baseMl + sessionMinutesToday.coerceAtLeast(0) * ML_PER_SESSION_MINUTE.toDouble())
            .coerceAtMost(maxOf(baseMl, DAY_CAP_ML))

    /**
     * A tie rounds up: 1625 / 50 = 32.5, which becomes 33, so 1650.
     */
    fun round50(ml: Double): Int = (ml / 50.0).roundToInt() * 50

    private fun oneDecimal(v: Double): String {
        // Whole numbers drop ".0": 70.0 shows as "70" and 97.2 stays "97.2".
        val r = (v * 10.0).roundToInt() / 10.0
        return if (r == r.toLong().toDouble()) "${r.toLong()}" else "$r"
    }
}
