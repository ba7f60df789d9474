package com.obdero.fitnessapp.share

/** The gradient backgrounds a share card can be drawn on; [spec] is what ShareGradientPainter paints. */
enum class ShareCardTheme(val spec: GradientSpec) {
    MIDNIGHT(GradientSpec(listOf(GradientLayer.Angled(160f, listOf(Stop(0xFF0F172A.toInt(), 0f), Stop(0xFF312E81.toInt(), 1f)))))),
}
