/*
 * A no-argument function object that forwards each call to the view model's keepWaterGoal.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
class KeepWaterGoalAction(private val viewModel: HomeViewModel) : () -> Unit { override fun invoke(): Unit = viewModel.keepWaterGoal() }
