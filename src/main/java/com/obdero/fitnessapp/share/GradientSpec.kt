/*
 * Bundles a list of gradient layers with a grain flag that defaults to off.
 */
package com.obdero.fitnessapp.share

data class GradientSpec(
    val layers: List<GradientLayer>,
    val grain: Boolean = false,
)
