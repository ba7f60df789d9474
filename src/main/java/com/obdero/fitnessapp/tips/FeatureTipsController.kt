package com.obdero.fitnessapp.tips

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obdero.fitnessapp.firstrun.FirstRunStore

class FeatureTipsController(private val store: FirstRunStore) {
    var active: FeatureTip? by mutableStateOf(null)
        private set

    // While set, no tip is shown, so a tip never stacks on top of another overlay.
    var blocked = false

    // Suppresses tips for the rest of this launch.
    var quietThisLaunch = false

    fun tryShow(tip: FeatureTip): Boolean {
        if (active != null || blocked || quietThisLaunch) return false
        if (tip.id in store.getSeenTips()) return false

        // Marked seen as it appears, not on dismiss, so each tip shows at most once until
        // showAgain.
        store.markTipSeen(tip.id)
        active = tip
        return true
    }

    fun dismiss(tip: FeatureTip) {
        // Ignores a stale dismiss so it cannot clear a different tip shown since.
        if (active == tip) active = null
    }

    // Clears the seen set so each tip can fire once more.
    fun showAgain() {
        store.clearTips()
    }
}
