/*
 * Immutable goal value carrying progress as a String plus a done flag.
 */
package com.obdero.fitnessapp.ui.home

data class HomeGoal(
    val goalId: Long,
    val type: String,
    val title: String,
    val progress: String,
    val done: Boolean
)
