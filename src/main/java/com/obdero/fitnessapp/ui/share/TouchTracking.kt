package com.obdero.fitnessapp.ui.share

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Marks [touching] from the first down until no pointer is pressed any more. Events after the
 * first down are read on the Final pass.
 */
internal suspend fun AwaitPointerEventScope.awaitTouch(touching: MutableState<Boolean>) {
  // With requireUnconsumed = false, a down that a child already consumed still starts a touch.
  awaitFirstDown(requireUnconsumed = false)
  touching.value = true
  var event = awaitPointerEvent(pass = PointerEventPass.Final)
  // With several fingers down, touching stays true until the last one lifts.
  while (event.changes.any { it.pressed }) {
    event = awaitPointerEvent(pass = PointerEventPass.Final)
  }
  touching.value = false
}
