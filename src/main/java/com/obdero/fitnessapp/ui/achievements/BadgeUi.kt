package com.obdero.fitnessapp.ui.achievements

import com.obdero.fitnessapp.achievement.AchievementCatalog
import com.obdero.fitnessapp.achievement.AchievementProgress
import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.achievement.AchievementType
import com.obdero.fitnessapp.achievement.Rarity
import com.obdero.fitnessapp.data.Achievement

/**
 * Everything a trophy tile needs: the achievement, its optional progress, and the rarity, kind
 * and XP derived from its id.
 */
data class BadgeUi(
    val achievement: Achievement,
    val progress: AchievementProgress?,
) {
    /**
     * Unlocked means a date is recorded; there is no separate flag to keep in sync.
     */
    val unlocked: Boolean get() = achievement.dateUnlocked != null

    /**
     * These getters re-derive from the id on every read and, being outside the constructor, take
     * no part in equals or copy.
     */
    val rarity: Rarity get() = AchievementRarity.of(achievement.id)

    val type: AchievementType get() = AchievementCatalog.type(achievement.id)

    val xp: Int get() = rarity.xp

    /**
     * Only worth drawing a bar when it tells the user something they can act on. A locked badge
     * at 0/1 is "not yet, obviously" — noise. Once real progress exists (2/3, 1840/3000) it
     * becomes a promise of how close they are.
     */
    val showsProgress: Boolean get() = !unlocked && progress != null && progress.target > 1
}
