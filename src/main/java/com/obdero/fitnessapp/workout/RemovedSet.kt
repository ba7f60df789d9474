package com.obdero.fitnessapp.workout

/**
 * A draft set removed mid-session, kept with its exercise and index so an Undo can put it back in place.
 */
data class RemovedSet(val exerciseId: Long, val index: Int, val row: DraftSetRow)
