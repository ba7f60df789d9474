package com.obdero.fitnessapp

import com.obdero.fitnessapp.data.DailyGoal

// ── Daily goals ────────────────────────────────────────────────────────────

/** How many step goals today's [steps] count meets. */
internal fun countMetStepGoals(steps: Int, goals: List<DailyGoal>): Int =
    goals.count { it.type == "steps" && steps >= it.targetValue }
