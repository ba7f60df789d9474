/*
 * Lets a Flow of achievements be collected straight into the celebration queue by handing each
 * emitted value to queueCelebration.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obdero.fitnessapp.data.Achievement
import kotlinx.coroutines.flow.FlowCollector

internal class CelebrationCollector(
    private val celebrations: SnapshotStateList<Achievement>,
    private val fullCelebration: MutableState<Achievement?>,
) : FlowCollector<Achievement> {

    /**
     * Runs once per emitted achievement, in emission order.
     */
    override suspend fun emit(value: Achievement) = queueCelebration(celebrations, fullCelebration, value)
}
