package com.obdero.fitnessapp.achievement

/**
 * Rarity tiers for achievements. Rarer tiers carry more XP.
 */
enum class Rarity(
    val label: String,
    /** XP value of this tier. */
    val xp: Int,
    /** ARGB rim color for this tier. */
    val rimArgb: Long,
) {
    /**
     * Every rim color has alpha byte FF, so all tiers are fully opaque.
     */
    COMMON("Common", 100, 0xFFB87333),
    RARE("Rare", 250, 0xFF7FA7C9),
    EPIC("Epic", 500, 0xFF8E5CD9),
    LEGENDARY("Legendary", 1000, 0xFFD4A017),
}
