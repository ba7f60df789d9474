/*
 * Pairs the widget state with the color providers.
 */
package com.obdero.fitnessapp.widget

import androidx.glance.color.ColorProviders

class WidgetSnapshot(
    val state: WidgetState,
    val colors: ColorProviders,
)
