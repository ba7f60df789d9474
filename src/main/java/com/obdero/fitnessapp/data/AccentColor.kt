package com.obdero.fitnessapp.data

import android.os.Build

/**
 * The accent seed palette: a fixed list of swatches rather than a free-colour picker.
 *
 * The default ([DYNAMIC]) follows the wallpaper via Material You; on pre-Android-12
 * devices it falls back to lavender.
 *
 * [seed] 0..2^32-1 holds in a Long (signed Int would sign-extend the blues/purple);
 * it's the *source* colour for the palette.
 *
 * [minLevel] is the level a preset needs before it counts as unlocked (0 for the
 * basic swatches, 5 for the extra ones).
 *
 * [resolved] maps DYNAMIC to a concrete colour for pre-Android-12 devices (no Material
 * You), so every caller that needs a seed number gets one from a single function.
 */
enum class AccentColor(val label: String, val seed: Long, val minLevel: Int = 0) {
    /**
     * DYNAMIC has no swatch colour of its own, so presets leaves it out and callers take a seed
     * only after resolved().
     */
    DYNAMIC("Dynamic (Material You)", 0L),
    LAVENDER("Lavender",   0xFFB9C3FFL),
    ORANGE("Orange",    0xFFFF6B3DL),
    BLUE("Blue",      0xFF3D7BFFL),
    GREEN("Green",     0xFF22C55EL),
    PURPLE("Purple",    0xFF8B5CF6L),
    PINK("Pink",      0xFFEC4899L),
    TEAL("Teal",      0xFF14B8A6L),

    /**
     * Swatches from here down stay locked until the player reaches level 5.
     */
    RED("Red",       0xFFE53935L, minLevel = 5),
    AMBER("Amber",     0xFFFFB300L, minLevel = 5),
    LIME("Lime",      0xFF7CB342L, minLevel = 5),
    SKY("Sky",       0xFF38BDF8L, minLevel = 5),
    INDIGO("Indigo",    0xFF5C6BC0L, minLevel = 5),
    SLATE("Slate",     0xFF64748BL, minLevel = 5);

    /**
     * On API 30, DYNAMIC becomes LAVENDER; on API 31 and up it stays DYNAMIC. Every other entry is
     * returned unchanged.
     */
    fun resolved(sdkInt: Int): AccentColor =
        if (this == DYNAMIC && sdkInt < Build.VERSION_CODES.S) LAVENDER else this

    companion object {
        /** The swatches the pickers show (everything except DYNAMIC). */
        val presets: List<AccentColor> = entries.filter { it != DYNAMIC }

        /** Dynamic colour needs Android 12 (S). */
        const val DYNAMIC_MIN_SDK = Build.VERSION_CODES.S
    }
}
