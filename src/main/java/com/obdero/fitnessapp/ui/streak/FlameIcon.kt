/*
 * Draws the filled fire icon with no content description, tinted from muted text grey towards the
 * flame's bottom colour.
 */
package com.obdero.fitnessapp.ui.streak

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import com.obdero.fitnessapp.ui.theme.FitTextMuted

/** A streak flame, from muted grey at [level] 0 to full flame colour at 1. Decorative. */
@Composable
fun FlameIcon(level: Float, modifier: Modifier = Modifier) {
    Icon(
        Icons.Filled.LocalFireDepartment,
        contentDescription = null,
        modifier = modifier,
        tint = lerp(FitTextMuted, FlameColors.bottom, level.coerceIn(0f, 1f)),
    )
}
