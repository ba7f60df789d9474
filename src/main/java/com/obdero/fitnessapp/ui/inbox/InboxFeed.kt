package com.obdero.fitnessapp.ui.inbox

import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.goal.GoalDateUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Derives the unified inbox timeline from existing achievement + goal repositories
 * (and, optionally, caller-supplied friends events). Nothing is persisted here — this
 * is a read-only merge of earned badges, completed goals in the last 14 days, and any
 * friends [InboxEvent]s, newest first.
 */
object InboxFeed {

    private const val WINDOW_DAYS = 14

    /**
     * Runs once per events() call, so a long-lived feed keeps its first cutoff.
     */
    private fun since(): Long = GoalDateUtils.addDays(GoalDateUtils.startOfDay(), -WINDOW_DAYS)

    /**
     * Emits nothing until all three flows have emitted, then re-emits on any change. The default
     * friends flow emits one empty list, so it never holds the feed back.
     */
    fun events(
        achievements: AchievementRepository,
        goals: GoalRepository,
        friends: Flow<List<InboxEvent>> = flowOf(emptyList()),
    ): Flow<List<InboxEvent>> = combine(
        achievements.observeAll(),
        goals.observeCompletionEventsSince(since()),
        friends,
    ) { badges, completions, friendEvents ->
        val badgeEvents = badges.mapNotNull { badge ->
            val unlockedAt = badge.dateUnlocked ?: return@mapNotNull null
            // Badges with a null dateUnlocked are dropped; the unlock time sorts the row.
            InboxEvent(InboxEventKind.ACHIEVEMENT, "Badge unlocked: ${badge.title}", badge.description, unlockedAt)
        }
        val goalEvents = completions.map {
            // The goal title becomes the subtitle under a fixed heading.
            InboxEvent(InboxEventKind.GOAL, "Goal complete", it.title, it.completedAt)
        }
        (badgeEvents + goalEvents + friendEvents).sortedByDescending { it.timestamp }
    }

    /**
     * Timestamp of the newest event, or null if the feed is empty.
     */
    fun latestEventTime(
        achievements: AchievementRepository,
        goals: GoalRepository,
        friends: Flow<List<InboxEvent>> = flowOf(emptyList()),
    ): Flow<Long?> = events(achievements, goals, friends).map { it.firstOrNull()?.timestamp }
}
