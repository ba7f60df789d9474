package com.obdero.fitnessapp.ui.design

/**
 * Display names of the session types ("workout", "indoor", "outdoor") and, for outdoor sessions,
 * of their kind ("running", "walking"; anything else is a plain session).
 */
object ActivityNames {
    /** "Strength workout", "Indoor cardio", "Outdoor run", "Outdoor walk" or "Outdoor session". */
    fun of(type: String, kind: String = ""): String = when (type) {
        "workout", "strength" -> "Strength workout"
        "indoor" -> "Indoor cardio"
        else -> when (kind) {
            "running" -> "Outdoor run"
            "walking" -> "Outdoor walk"
            else -> "Outdoor session"
        }
    }

    /** The same name in title case, for screen and notification titles. */
    fun title(type: String, kind: String = ""): String =
        of(type, kind).split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
}
