/*
 * Defines the closed set of Locker rewards, each with a full label and a shorter text. Frame wraps
 * a FrameTier and builds both texts from its label, while the other rewards are singletons with
 * fixed text; LevelStatus keeps only Frame entries to list owned tiers.
 */
package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.levels.FrameTier

/**
 * What the Locker carries.
 */
sealed interface Reward {
    val label: String
    val short: String

    data class Frame(val tier: FrameTier) : Reward {
        /**
         * Label and short are the same string, so a frame reads the same in full and short form.
         */
        override val label = "${tier.label} frame"
        override val short = "${tier.label} frame"
    }

    data object Title : Reward {
        override val label = "Profile title"
        override val short = "Title"
    }

    /** Animated step ring. */
    data object AnimatedRing : Reward {
        override val label = "Animated step ring"
        override val short = "Step ring"
    }

    /** Six extra accent colours. */
    data object ExtraAccents : Reward {
        override val label = "6 extra accent colours"
        override val short = "6 colours"
    }

    /** Bold share card style. */
    data object BoldShareCard : Reward {
        override val label = "Bold share card style"
        override val short = "Bold card"
    }
}
