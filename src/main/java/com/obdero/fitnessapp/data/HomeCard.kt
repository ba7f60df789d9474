package com.obdero.fitnessapp.data

/**
 * The sections of the Home screen. [label] is the card's name and [description] a short summary of it.
 */
enum class HomeCard(val label: String, val description: String) {
    /**
     * Declaration order fixes each card's ordinal and its position in entries; reordering entries
     * changes both.
     */
    STEPS("Steps", "Step ring, distance, calories, active time"),
    GOALS("Today's goals", "Today's goals and how far along they are"),
    FRIENDS("Friends", "Today's steps leaderboard with your friends"),
    QUOTE("Quote", "Today's motivation"),
    WATER("Water", "Water today and quick add"),
    RECENT("Recent activity", "Your last two sessions");
}
