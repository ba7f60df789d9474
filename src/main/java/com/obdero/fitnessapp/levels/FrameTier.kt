/*
 * Lists the frame tiers; declaration order is significant.
 */
package com.obdero.fitnessapp.levels

/** The avatar frames the level rewards unlock, in unlock order; [label] names the frame. */
enum class FrameTier(val label: String) {
    /**
     * AvatarBitmap picks the ring colour by ordinal, so reordering these entries changes their
     * colours.
     */
    BRONZE("Bronze"),
    SILVER("Silver"),
    GOLD("Gold"),
    PLATINUM("Platinum"),
    DIAMOND("Diamond"),
    ANIMATED_30("Level 30 animated"),
    ANIMATED_35("Level 35 animated"),
    ANIMATED_40("Level 40 animated"),
    ANIMATED_45("Level 45 animated"),
    ANIMATED_50("Level 50 animated"),
}
