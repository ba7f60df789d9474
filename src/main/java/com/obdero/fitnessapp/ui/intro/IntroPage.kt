package com.obdero.fitnessapp.ui.intro

import androidx.compose.runtime.Composable

/** One onboarding page: a headline, a short body, and its illustration. */
private class IntroPage(
    val title: String,
    val body: String,
    val art: @Composable () -> Unit,
)
