package com.obdero.fitnessapp.steps

import com.obdero.fitnessapp.data.DailyStepsEntity

/** Maps the persisted row to the pure calculator's state. */
fun DailyStepsEntity.toState() = DailyStepState(
    date = date,
    baseline = baseline,
    lastRaw = lastRaw,
    carriedSteps = carriedSteps,
    todaySteps = steps,
    lastReadingAtMillis = lastReadingAt,
    bootCount = bootCount,
    lastEventNanos = lastEventNanos,
)

/** Maps the calculator's resolved state back to the persisted row. */
fun DailyStepState.toEntity() = DailyStepsEntity(
    date = date,
    steps = todaySteps,
    baseline = baseline,
    lastRaw = lastRaw,
    carriedSteps = carriedSteps,
    lastReadingAt = lastReadingAtMillis,
    bootCount = bootCount,
    lastEventNanos = lastEventNanos,
)
