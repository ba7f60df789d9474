package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.quotes.Quote
import com.obdero.fitnessapp.quotes.QuoteRepository

/**
 * Pairs each achievement with the quote tags that best fit it, so a matching
 * quote can be picked from the repository.
 */
object AchievementQuotes {

    /** Achievement id -> tags used to select a quote. */
    val tags: Map<Long, List<String>> = mapOf(
        1L to listOf("training", "effort"),          // First Workout
        2L to listOf("training", "consistency"),     // 10 Workouts
        3L to listOf("never give up", "consistency"),// 3 Day Streak
        4L to listOf("limits"),                      // First Weight Record
        5L to listOf("training", "effort"),          // First Indoor Exercise
        6L to listOf("limits", "walking"),           // 10000 Steps
        7L to listOf("never give up", "consistency"),// 3 Day Cardio Streak
        8L to listOf("goals", "journey", "walking"), // First Run
        9L to listOf("limits", "walking"),           // 5K Outdoor Session
        10L to listOf("never give up", "journey", "walking"), // 100K Outdoor Distance
        11L to listOf("limits", "rivals"),           // Pace Record
        12L to listOf("never give up", "consistency"),// 3 Day Step Goal Streak
        13L to listOf("never give up", "consistency"),// 7 Day Step Goal Streak
        14L to listOf("never give up", "resolve", "consistency"), // 30 Day Step Goal Streak
        15L to listOf("teamwork", "effort"),
        16L to listOf("teamwork", "milestone"),
        17L to listOf("rivals", "effort"),
        18L to listOf("rivals", "milestone"),
        19L to listOf("never give up", "rivals"),
        20L to listOf("rivals", "milestone"),
        21L to listOf("rivals", "resolve", "milestone"),
        22L to listOf("pride", "resolve", "milestone")
    )

    /**
     * Ids missing from the map, such as 0 or 23, fall back to a general tag set, so a non-empty
     * tag list is always passed.
     */
    fun tagsFor(id: Long): List<String> =
        tags[id] ?: listOf("never give up", "training", "limits")

    /** Picks the quote suited to this achievement. */
    fun quoteFor(repository: QuoteRepository, achievementId: Long): Quote? =
        repository.pick(tagsFor(achievementId), achievementId)
}
