package com.obdero.fitnessapp.units

/** The unit a user may enter bodyweight in, chosen independently of [UnitSystem]. */
enum class WeightUnit(val label: String) {
    /**
     * The label is the short unit suffix shown beside inputs.
     */
    KG("kg"),
    LB("lb")
}
