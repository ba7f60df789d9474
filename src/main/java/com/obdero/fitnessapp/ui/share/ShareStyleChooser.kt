package com.obdero.fitnessapp.ui.share

import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.xp.LevelStatus

/** The offered styles, and which is selected. */
class ShareStyleChooser(
    val styles: List<ShareCardStyle>,
    default: ShareCardStyle,
    private val levelStatus: suspend () -> LevelStatus,
    private val remember: suspend (ShareCardStyle) -> Unit,
    private val say: (String) -> Unit,
) {
    val style = kotlinx.coroutines.flow.MutableStateFlow(default)

    /**
     * Restore the card style last chosen. A no-op for a missing style or one
     * not offered here, and a locked Bold stays locked rather than being
     * silently selected.
     */
    suspend fun restore(saved: ShareCardStyle?) {
        if (saved !in styles) return
        if (saved == ShareCardStyle.BOLD && boldLocked(levelStatus())) return
        // The !! cannot throw, because a null saved is never in the non-null styles list and
        // returns above.
        style.value = saved!!
    }

    suspend fun select(s: ShareCardStyle) {
        if (s !in styles) return
        if (s == ShareCardStyle.BOLD) {
            val status = levelStatus()
            // A locked Bold shows the message and keeps the current style, and the choice is not
            // remembered.
            if (boldLocked(status)) return say(lockedMessage(status))
        }
        style.value = s
        // This saves the choice only after a successful select. restore never calls remember.
        remember(s)
    }

    companion object {
        /** Bold stays locked until it has been unlocked or the reward level reaches 10. */
        fun boldLocked(status: LevelStatus): Boolean =
            !status.boldShareUnlocked && status.rewardLevel < 10

        /** The line shown when a locked Bold is tapped. */
        fun lockedMessage(status: LevelStatus): String =
            "Bold unlocks at level 10. You're level ${status.level}."
    }
}
