package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.data.Achievement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * In-app event bus for achievement unlocks. Unlocked achievements are sent
 * through an unbounded channel and delivered to a single collector of
 * [unlocked].
 */
object AchievementEvents {
    /**
     * With unlimited capacity, trySend never fails for lack of room, and unlocks queue until they
     * are collected.
     */
    private val channel = Channel<Achievement>(Channel.UNLIMITED)
    /**
     * Each unlock reaches only one collector, so several collectors would split the events between
     * them.
     */
    val unlocked: Flow<Achievement> = channel.receiveAsFlow()

    fun notifyUnlocked(achievement: Achievement) {
        channel.trySend(achievement)
    }
}
