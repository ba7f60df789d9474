/*
 * Pairs each share-card background gradient with the accent colour drawn over it.
 */
package com.obdero.fitnessapp.share

/**
 * The gradient backgrounds a share card can be drawn on; [spec] is what ShareGradientPainter paints,
 * [accent] the route and number colour that goes with it.
 */
enum class ShareCardTheme(val spec: GradientSpec, val accent: Int) {
    MIDNIGHT(angled(0xFF0F172A, 0xFF312E81), 0xFF4ADE9B.toInt()),
    SUNSET(angled(0xFF7C2D12, 0xFFDB2777), 0xFFF5C451.toInt()),
    FOREST(angled(0xFF052E16, 0xFF15803D), 0xFFFFB347.toInt()),
    OCEAN(angled(0xFF0C4A6E, 0xFF0891B2), 0xFFFF6B3D.toInt()),
}

/**
 * Builds one linear layer at 160 degrees, with [from] at 0 and [to] at 1. toInt keeps the ARGB
 * bits of literals that exceed Int's positive range.
 */
private fun angled(from: Long, to: Long) =
    GradientSpec(listOf(GradientLayer.Angled(160f, listOf(Stop(from.toInt(), 0f), Stop(to.toInt(), 1f)))))
