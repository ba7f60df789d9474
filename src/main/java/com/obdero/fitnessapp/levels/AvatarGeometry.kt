/*
 * Derives frame and badge sizes from the avatar size.
 */
package com.obdero.fitnessapp.levels

/**
 * Sizes around an avatar of a given size (in dp). The frame art is drawn on a 120-unit canvas
 * around an 88-unit avatar (the mask's canvas, 16 units in from each side); the level badge
 * hangs off the avatar's corner at two fifths of its size.
 */
object AvatarGeometry {
    /**
     * For example, a 66 dp avatar gets a 90 dp frame.
     */
    fun frameSize(avatar: Float): Float = avatar * 120f / 88f

    fun badgeSize(avatar: Float): Float = avatar * 0.4f
}
