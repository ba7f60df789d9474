/*
 * Suspending lambda that returns immediately and has no side effects.
 */
package com.obdero.fitnessapp.sync

internal val noOpAfterSync: suspend () -> Unit = {}
