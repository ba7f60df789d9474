package com.obdero.fitnessapp.ui.navigation

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary

// Snackbar styled with the app's theme colors and medium shape.
@Composable
fun fitSnackbarFactory(): @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(data, containerColor = fitSurfaceElevated, contentColor = fitTextPrimary, actionColor = fitAccent, dismissActionContentColor = fitTextSecondary, shape = FitShapes.medium)
}
