/*
 * Models one gradient background layer as one of four sealed variants, so a `when` over a layer
 * can cover every kind exhaustively.
 */
package com.obdero.fitnessapp.share

/** One layer of a gradient background. */
sealed interface GradientLayer {
    data class Solid(val color: Int) : GradientLayer
    data class Radial(
        val color: Int,
        val alpha: Float,
        val cx: Float, val cy: Float, val radius: Float,
    ) : GradientLayer
    data class Linear(
        val x0: Float, val y0: Float, val x1: Float, val y1: Float,
        val stops: List<Stop>,
    ) : GradientLayer
    /**
     * Gives direction as an angle in degrees rather than start and end points like Linear.
     */
    data class Angled(val degrees: Float, val stops: List<Stop>) : GradientLayer
}
