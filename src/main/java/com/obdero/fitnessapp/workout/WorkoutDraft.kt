package com.obdero.fitnessapp.workout

/** Parses the weight field: blank is [WeightInput.Blank], anything unparseable or outside [0, 10000) is [WeightInput.Invalid]. */
internal fun parseWeight(text: String): WeightInput = when {
    text.isBlank() -> WeightInput.Blank
    else -> {
        // A decimal comma is accepted: "62,5" parses as 62.5.
        val w = text.trim().replace(',', '.').toDoubleOrNull()
        if (w != null && w >= 0 && w < 10_000) WeightInput.Value(w) else WeightInput.Invalid
    }
}
