/*
 * Maps each avatar shape to its asset paths through lowercased enum names.
 */
package com.obdero.fitnessapp.levels

/**
 * The shapes an avatar can be clipped to. [maskFile] is the asset whose first path is the clip,
 * [frameFile] the asset of a [FrameTier]'s frame drawn around that shape.
 */
enum class AvatarShape(val label: String) {
    CIRCLE("Circle");

    val maskFile: String get() = "avatar/${name.lowercase()}_mask.svg"

    /**
     * For example, CIRCLE with GOLD gives avatar/circle_gold.svg.
     */
    fun frameFile(tier: FrameTier): String = "avatar/${name.lowercase()}_${tier.name.lowercase()}.svg"
}
