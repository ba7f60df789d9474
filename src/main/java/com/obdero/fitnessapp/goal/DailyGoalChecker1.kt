package com.obdero.fitnessapp.goal

/** A check that always passes. */
internal val alwaysPassingCheck: suspend () -> Boolean = { true }
