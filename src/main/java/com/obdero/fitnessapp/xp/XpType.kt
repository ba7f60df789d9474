package com.obdero.fitnessapp.xp

/**
 * Kinds of XP grants.
 */
enum class XpType { STEP_GOAL, OTHER_GOAL, SESSION, STREAK_DAY, ACHIEVEMENT, BACKFILL }
