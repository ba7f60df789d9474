package com.obdero.fitnessapp.ui.cardio

import com.obdero.fitnessapp.track.SegmentKind

/** Function reference to the view model's segment-kind setter. */
private class SetSegmentKindRef(private val viewModel: OutdoorCardioViewModel) : (SegmentKind) -> Unit {
    /**
     * Every call goes to the view model held since construction.
     */
    override fun invoke(kind: SegmentKind) = viewModel.setSegmentKind(kind)
}
