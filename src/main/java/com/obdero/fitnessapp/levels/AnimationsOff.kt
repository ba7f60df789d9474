/*
 * Exposes the system animation setting to composables without re-reading it on each recomposition.
 */
package com.obdero.fitnessapp.levels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.obdero.fitnessapp.ui.brand.animationsOff

/** True when the system's animations are off; read once per composition of the caller. */
@Composable
fun rememberAnimationsOff(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so a new context reads the setting again.
    return remember(context) { animationsOff(context) }
}
