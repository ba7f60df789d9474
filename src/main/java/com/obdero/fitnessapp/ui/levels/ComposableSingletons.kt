/*
 * Holds one composable lambda that draws LevelUpCelebration for a rise from level 9 to level 10.
 */
package com.obdero.fitnessapp.ui.levels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus

/** Sample level-up celebration with sample data and no-op callbacks. */
object ComposableSingletons {
    object LevelUpCelebrationKt {
        internal val lambda_1775750644: @Composable (() -> Unit) = @Composable {
            // Total XP is the amount LevelCalculator gives for level 10, so it matches toLevel
            // below.
            val status = LevelStatus(totalXp = LevelCalculator.totalXpForLevel(10))
            // The callbacks are remembered, so the same empty lambdas are kept across
            // recompositions.
            LevelUpCelebration(
                status = status,
                fromLevel = 9,
                toLevel = 10,
                collected = listOf(10),
                displayName = "Alex Rivera",
                null,
                onCollect = remember { {} },
                onDismiss = remember { {} },
            )
        }
    }
}
