package com.obdero.fitnessapp.ui.profile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.data.HomeLayout

// Drag-to-reorder for one card in the home card list.
private class HomeCardDragHandler(
    private val card: HomeCard,
    private val dragging: MutableState<HomeCard?>,
    private val dragOffset: MutableFloatState,
    private val onChange: (HomeLayout) -> Unit,
    private val order: MutableState<List<HomeCard>>,
    private val current: State<HomeLayout>,
    private val rowPitch: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The order changes live while dragging but is saved only on drag end, and only if it
        // differs; cancelling restores the saved order.
        detectDragGestures(
            onDragStart = {
                dragging.value = card
                dragOffset.floatValue = 0f
            },
            onDragEnd = {
                dragging.value = null
                dragOffset.floatValue = 0f
                // The drop is the one moment that's worth saving — everything
                // between was just the picture in someone's hand.
                if (order.value != current.value.order) onChange(current.value.copy(order = order.value))
            },
            onDragCancel = {
                dragging.value = null
                dragOffset.floatValue = 0f
                order.value = current.value.order
            },
            onDrag = { change, drag ->
                change.consume()
                // Rows are stacked vertically, so only the vertical movement counts.
                dragOffset.floatValue += drag.y

                val at = order.value.indexOf(card)
                when {
                    // Swap down once the card passes half a row. A pitch of zero or less turns
                    // swapping off. With pitch 80, an offset of 41 moves the card.
                    rowPitch.floatValue > 0f && dragOffset.floatValue > rowPitch.floatValue / 2f && at < order.value.lastIndex -> {
                        order.move(at, at + 1)
                        // Keep the offset relative to the card's new slot: 41 becomes -39, which
                        // is short of -40, so the card doesn't bounce straight back.
                        dragOffset.floatValue -= rowPitch.floatValue
                    }
                    rowPitch.floatValue > 0f && dragOffset.floatValue < -rowPitch.floatValue / 2f && at > 0 -> {
                        order.move(at, at - 1)
                        // The other direction: the rows slide out from under
                        // the finger by one pitch, so carry it along.
                        dragOffset.floatValue += rowPitch.floatValue
                    }
                }
            },
        )
    }
}

/** Moves a card within the order being dragged. */
private fun MutableState<List<HomeCard>>.move(from: Int, to: Int) {
    value = value.toMutableList().apply { add(to, removeAt(from)) }
}
