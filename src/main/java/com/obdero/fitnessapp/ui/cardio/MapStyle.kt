package com.obdero.fitnessapp.ui.cardio

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

import org.osmdroid.views.MapView

/**
 * Outdoor map tile styling. Dark mode re-skins the street tiles with a color
 * filter (invert, hue shift back, dim); light mode keeps the standard look.
 */
internal object MapStyle {
    /**
     * Built once, on first dark use, and shared by every map.
     */
    private val darkTiles: ColorMatrixColorFilter by lazy {
        val invert =
            ColorMatrix(
                floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f,
                    0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            )
        val hueBack =
            ColorMatrix(
                floatArrayOf(
                    -0.574f, 1.430f, 0.144f, 0f, 0f,
                    0.426f, 0.430f, 0.144f, 0f, 0f,
                    0.426f, 1.430f, -0.856f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            )
        // Blue is scaled slightly higher than red and green, and alpha stays unchanged.
        val dim = ColorMatrix().apply { setScale(0.82f, 0.82f, 0.86f, 1f) }
        // postConcat applies each matrix after the current one, so colors are inverted, then
        // hue-shifted, then dimmed.
        invert.postConcat(hueBack)
        invert.postConcat(dim)
        ColorMatrixColorFilter(invert)
    }

    /** Applies the theme filter and tile-loading colors to the map's base layer. */
    fun apply(
        map: MapView,
        dark: Boolean,
        loadingColor: Int,
    ) {
        val overlay = map.overlayManager.tilesOverlay
        // Passing null clears a dark filter set by an earlier call.
        overlay.setColorFilter(if (dark) darkTiles else null)
        overlay.setLoadingBackgroundColor(loadingColor)
        overlay.setLoadingLineColor(loadingColor)
    }
}
