package com.obdero.fitnessapp.share

/**
 * How the shared GPS shape is framed on a card — the user-guided placement ([RouteFrame]).
 *
 * Normalised units so it is viewport-size-independent: [scale] is the 0.5×–1.0× that multiplies
 * the route's fit scale, and [offsetX]/[offsetY] are fractions of the route-area size (clamped so
 * the route can't be dragged off). Defaults are fully zoomed out and centred.
 */
data class RouteView(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
) {
    /** Whether this is the neutral framing. */
    fun isDefault(): Boolean = this == RouteView()

    /**
     * Scale 1 is both the default and the upper bound, so a view can shrink the route below its
     * fit size but never enlarge it past it.
     */
    companion object {
        /** Smallest allowed zoom: half the fit scale. */
        const val MIN_SCALE: Float = 0.5f
        /** Largest allowed zoom: the fit scale itself, so the route still fits. */
        const val MAX_SCALE: Float = 1f
    }
}
