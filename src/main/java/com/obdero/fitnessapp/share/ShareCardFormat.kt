/*
 * Gives the share card's pixel size and its safe-area insets, from which the edge coordinates of
 * the safe area are derived.
 */
package com.obdero.fitnessapp.share

/**
 * The size a share card is drawn at, in pixels, and the safe area inside it that the renderer
 * keeps its text and art in (clear of the bars a story viewer lays over the edges).
 */
enum class ShareCardFormat(val width: Int, val height: Int, val safeTop: Float, val safeBottom: Float, val safeSide: Float) {
    STORY(1080, 1920, 220f, 260f, 72f);

    val safeLeft: Float get() = safeSide
    /**
     * For STORY, 1080 − 72 = 1008.
     */
    val safeRight: Float get() = width - safeSide
    /**
     * For STORY, 1920 − 260 = 1660.
     */
    val safeBottomY: Float get() = height - safeBottom
}
