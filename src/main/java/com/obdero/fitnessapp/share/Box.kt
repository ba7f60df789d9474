package com.obdero.fitnessapp.share

/**
 * Axis-aligned rect, top-left origin.
 */
data class Box(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * No ordering is enforced; width is negative when right is less than left, e.g. 2 − 5 = −3.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /**
     * Containment check that tolerates [other] exceeding this box by up to
     * [slack] on each side.
     */
    fun contains(other: Box, slack: Float = 0.5f): Boolean =
        other.left >= left - slack &&
            other.top >= top - slack &&
            other.right <= right + slack &&
            other.bottom <= bottom + slack
}
