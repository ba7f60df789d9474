package com.obdero.fitnessapp.ui.achievements

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obdero.fitnessapp.data.Achievement

// Swipe-up (a negative vertical drag) to dismiss the achievement banner.
internal suspend fun PointerInputScope.dismissOnSwipeUp(
    onDismiss: (Achievement) -> Unit,
    a: Achievement,
) {
    // The threshold applies to each drag event, not the total, so one quick swipe can call
    // onDismiss more than once.
    detectVerticalDragGestures { _, dragAmount ->
        // Swipe up (negative y drag)
        if (dragAmount < -12f) onDismiss(a)
    }
}
