package com.obdero.fitnessapp.ui.newsession

// Entry types for the unified flow. We keep the original storage values
// (outdoor/strength/indoor) so previously-logged sessions still classify
// correctly.

enum class EntryType(val label: String, val storageType: String) {
    OUTDOOR("Outdoor", "outdoor"),
    STRENGTH("Strength", "strength"),
    INDOOR("Indoor", "indoor");

    companion object {
        /**
         * Matches on the stored value, not the label; null or unknown values fall back to OUTDOOR.
         */
        fun fromArg(value: String?): EntryType =
            entries.firstOrNull { it.storageType == value } ?: OUTDOOR
    }
}
