/*
 * Turns an achievement category name into a visual marker, either a Material outlined icon for
 * Compose or an emoji string. Both functions match the same five category names exactly and
 * case-sensitively, so "workouts" or any unlisted category falls through to the trophy fallback.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.ui.graphics.vector.ImageVector

/** Map an achievement category to a material icon. */
fun achievementIcon(category: String): ImageVector = when (category) {
    "Workouts"       -> Icons.Outlined.FitnessCenter
    "Streaks"        -> Icons.Outlined.LocalFireDepartment
    "Outdoor Cardio" -> Icons.AutoMirrored.Outlined.DirectionsRun
    "Indoor Cardio"  -> Icons.Outlined.SelfImprovement
    "Friends"        -> Icons.Outlined.Groups
    else             -> Icons.Outlined.EmojiEvents
}

/**
 * Emoji twin of achievementIcon; any category added there must also be added here, or it will show
 * the trophy emoji while getting a specific icon.
 */
fun achievementEmoji(category: String): String = when (category) {
    "Workouts"       -> "🏋️"
    "Streaks"        -> "🔥"
    "Outdoor Cardio" -> "🏃"
    "Indoor Cardio"  -> "👟"
    "Friends"        -> "🤝"
    else             -> "🏆"
}
