/*
 * Maps each run or walk segment kind to its display colour and returns null when no kind is given.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.ui.graphics.Color
import com.obdero.fitnessapp.track.SegmentKind

/** Colours used for the run/walk segmentation. */
object SegmentColors {
    val Run = Color(0xFFFF7A2F)
    val Walk = Color(0xFF34C759)

    fun of(kind: SegmentKind?): Color? = when (kind) {
        SegmentKind.RUN -> Run
        SegmentKind.WALK -> Walk
        null -> null
    }
}
