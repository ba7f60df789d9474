package com.obdero.fitnessapp.ui.log

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Stable

/** An image with a title and subtitle. */
@Stable
private data class Hero(@DrawableRes val image: Int, val title: String, val subtitle: String)
