package com.obdero.fitnessapp.workout

/**
 * The weight field's parse result: a [Value], [Blank] for an empty field, or [Invalid].
 */
internal sealed interface WeightInput {
    /**
     * Blank stays distinct from Invalid, so an empty field needn't be an error.
     */
    data class Value(val value: Double) : WeightInput
    data object Blank : WeightInput
    data object Invalid : WeightInput
}
