/*
 * A no-argument function object that forwards each call to the view model's useWaterSuggestion.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
class UseWaterSuggestionAction(private val viewModel: HomeViewModel) : () -> Unit { override fun invoke(): Unit = viewModel.useWaterSuggestion() }
