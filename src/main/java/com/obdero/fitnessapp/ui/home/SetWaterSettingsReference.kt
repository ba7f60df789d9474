/*
 * Wraps HomeViewModel.setWaterSettings as a three-argument function object, passing goal, glass
 * size and suggestion flag through unchanged.
 */
package com.obdero.fitnessapp.ui.home

@Suppress("UNCHECKED_CAST")
class SetWaterSettingsReference(private val viewModel: HomeViewModel) :
    (Int, Int, Boolean) -> Unit {
    override fun invoke(
        goalMl: Int,
        glassSizeMl: Int,
        useSuggestion: Boolean
    ) = viewModel.setWaterSettings(
        goalMl,
        glassSizeMl,
        useSuggestion
    )
}
