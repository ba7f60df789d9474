package com.obdero.fitnessapp.ui.cardio

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** A single value tile shown for a cardio session. */
data class SessionStat(
    val value: String,
    val label: String,
    val icon: ImageVector? = null,
    val tint: Color? = null,
    /** Optional caveat text for the value (e.g. "Estimated"). */
    val footnote: String? = null,
)
