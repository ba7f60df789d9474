package com.obdero.fitnessapp.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitWarning

/** The icon of a session type ("workout", "indoor", "outdoor"). */
fun activityIcon(type: String): ImageVector = when (type) {
    "workout", "strength" -> Icons.Outlined.FitnessCenter
    "indoor" -> Icons.Outlined.SelfImprovement
    else -> Icons.AutoMirrored.Outlined.DirectionsRun
}

/** The tint of a session type's icon. */
@Composable
fun activityTint(type: String): Color = when (type) {
    "workout", "strength" -> FitError
    "indoor" -> FitWarning
    else -> FitSuccess
}

/** The icon of a daily-goal type. */
fun goalIcon(type: String): ImageVector = when (type) {
    "workout" -> activityIcon("workout")
    "indoorCardio" -> activityIcon("indoor")
    "outdoorCardio" -> activityIcon("outdoor")
    "steps" -> Icons.AutoMirrored.Outlined.DirectionsWalk
    "distance" -> Icons.Outlined.Route
    "calories" -> Icons.Outlined.LocalFireDepartment
    "water" -> Icons.Outlined.WaterDrop
    else -> Icons.Outlined.Flag
}

/** The tint of a daily-goal type's icon. */
@Composable
fun goalTint(type: String): Color = when (type) {
    "workout" -> activityTint("workout")
    "indoorCardio" -> activityTint("indoor")
    "outdoorCardio" -> activityTint("outdoor")
    "steps", "distance" -> FitAccent
    "calories" -> FitWarning
    "water" -> FitInfo
    else -> FitAccent
}
