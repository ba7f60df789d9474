/*
 * Categories that tag each entry in the merged inbox timeline.
 */
package com.obdero.fitnessapp.ui.inbox

/**
 * InboxFeed tags unlocked badges ACHIEVEMENT and completed goals GOAL.
 */
enum class InboxEventKind { ACHIEVEMENT, GOAL, FRIENDS }
