/*
 * Exposes the saved settings to composables through a static composition local. It reads the
 * haptic flag from it to wrap click handlers with a tap vibration.
 */
package com.obdero.fitnessapp.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.obdero.fitnessapp.data.AppSettings

/** The saved settings, provided by MainActivity over the whole UI. */
val LocalAppSettings = staticCompositionLocalOf { AppSettings() }

/**
 * Wraps a click so that it first plays a tap haptic, when haptic feedback is on in the settings:
 * `val click = rememberHapticClick(); Button(onClick = click(onSave))`.
 */
@Composable
fun rememberHapticClick(): (() -> Unit) -> () -> Unit {
    val haptic = LocalHapticFeedback.current
    val enabled = LocalAppSettings.current.hapticFeedback
    // Keyed on the haptic handle and the flag, so the wrapper is rebuilt only when one of them
    // changes. A settings change reaches clicks created after the next recomposition of the
    // caller.
    return remember(haptic, enabled) {
        { action ->
            {
                if (enabled) haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                action()
            }
        }
    }
}
