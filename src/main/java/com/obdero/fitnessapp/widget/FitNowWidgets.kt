package com.obdero.fitnessapp.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceTheme
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
private fun PlusGlassText() {
    // onPrimary is the theme color meant for content drawn on primary-colored surfaces.
    Text(
        text = "+ glass",
        style = TextStyle(
            color = GlanceTheme.colors.onPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        ),
    )
}
