package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.tips.FeatureTipsController

/**
 * "Show the feature tips again": request a replay from the [FeatureTipsController].
 */
internal class ShowTipsAgainAction(private val controller: FeatureTipsController) : () -> Unit {
    override fun invoke() {
        // This action holds no state of its own and delegates entirely to the controller.
        controller.showAgain()
    }
}
