/*
 * Draws TheOduLockup with 16dp padding on a surface in the theme background colour, passing it a
 * clock that starts at zero elapsed time with reduced motion on.
 */
package com.obdero.fitnessapp.ui.brand

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lockup on the theme background, with a reduced-motion clock.
 */
@Composable
fun TheOduWordmarkSurface() {
    Surface(color = MaterialTheme.colorScheme.background) {
        // remember keeps one OduClock across recompositions, so any elapsed time or reduced-motion
        // value set on it is not reset.
        TheOduLockup(
            modifier = Modifier.padding(16.dp),
            clock = remember { OduClock(elapsedMs = 0L, reducedMotion = true) },
        )
    }
}
