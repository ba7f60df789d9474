package com.obdero.fitnessapp.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bottom bar entry: the route it opens, plus its label and icon.
 */
private data class BottomNavItem(val route: String, val label: String, val icon: ImageVector)
