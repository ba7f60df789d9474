/*
 * Wraps bannerDone as a function value taking only an achievement, with the celebration list,
 * banner counter, scope and app bound at construction.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.data.Achievement
import kotlinx.coroutines.CoroutineScope

internal class BannerDoneHandler(
    private val celebrations: SnapshotStateList<Achievement>,
    private val bannersShown: MutableIntState,
    private val navScope: CoroutineScope,
    private val app: FitnessApplication,
) : (Achievement) -> Unit {

    /**
     * Every call passes the same held state objects, not copies.
     */
    override fun invoke(achievement: Achievement) =
        bannerDone(celebrations, bannersShown, navScope, app, achievement)
}
