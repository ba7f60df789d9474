package com.obdero.fitnessapp.data

import java.util.UUID

/** Random id identifying a row across devices. */
fun newSyncId(): String = UUID.randomUUID().toString()

/** Sync id of a built-in goal, derived from its goal id. */
fun builtinGoalSyncId(goalId: Long): String = "builtin-$goalId"
