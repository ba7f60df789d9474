package com.obdero.fitnessapp.ui.home

/**
 * Forwards all three arguments unchanged and in order to setWaterSettings.
 */
@Suppress("UNCHECKED_CAST")
class SetWaterSettingsReference(private val viewModel: HomeViewModel) :
    (Int, Int, Boolean) -> Unit /* Function3<kotlin.Int, kotlin.Int, kotlin.Boolean, kotlin.Unit> */ {
    override fun invoke(
        p1: Int,
        p2: Int,
        p3: Boolean
    ) = viewModel.setWaterSettings(
        p1,
        p2,
        p3
    )
}
