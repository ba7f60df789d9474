package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.data.ExerciseSet
import java.util.Locale

// Upper bounds for a valid set.
private const val MAX_REPS = 999
/**
 * Weight is in kilograms. The bound is inclusive, so 500.0 passes and 500.01 fails.
 */
private const val MAX_WEIGHT_KG = 500.0

/** Cleans up a user-entered exercise name: trims, collapses spaces, capitalizes words. */
fun normalizeExerciseName(raw: String): String {
    val cleaned = raw.trim().replace(Regex("\\s+"), " ")
    if (cleaned.isEmpty()) return cleaned
    // Leave names the user styled themselves alone (e.g. "EZ Bar Curl", "7-Up").
    if (cleaned.any { it.isUpperCase() }) return cleaned
    // Only names with no capital letter reach this point. "bench press" becomes "Bench Press", but
    // "pull-up" becomes "Pull-up" because the split is on spaces only.
    return cleaned.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { it.uppercaseChar() }
    }
}

/**
 * Exercise identity used to partition a day or session under its own header.
 *
 * Uses [ExerciseSet.exerciseId] when a set has one, otherwise falls back to the
 * case-folded name so a stray capital letter does not split one exercise in two.
 */
fun exerciseGroupKey(set: ExerciseSet): String =
    set.exerciseId ?: "name:${exerciseGroupKey(set.exerciseName)}"

/** Case-insensitive key used to group sets by exercise for display. */
fun exerciseGroupKey(name: String): String =
    name.trim().lowercase()


/**
 * Parses and validates raw set-entry input, returning a Valid result with clean
 * values or an Invalid result.
 */
fun validateSetInput(exerciseName: String, weightText: String, repsText: String): SetInputResult {
    val name = normalizeExerciseName(exerciseName)
    if (name.isBlank()) return SetInputResult.Invalid

    // A comma decimal such as "72,5" does not parse and is rejected.
    val weight = weightText.trim().toDoubleOrNull() ?: return SetInputResult.Invalid
    // NaN fails every comparison, so only isNaN stops it. Infinity is caught by the upper bound,
    // and zero weight is accepted.
    if (weight < 0.0 || weight > MAX_WEIGHT_KG || weight.isNaN()) return SetInputResult.Invalid

    // "8.5" is not an Int, so fractional reps are rejected, not truncated.
    val reps = repsText.trim().toIntOrNull() ?: return SetInputResult.Invalid
    // Zero reps is invalid, and 999 is the inclusive maximum.
    if (reps !in 1..MAX_REPS) return SetInputResult.Invalid

    return SetInputResult.Valid(name, weight, reps)
}

/** Formats a weight to at most two decimals, without trailing zeros or a trailing dot. */
fun formatWeight(weight: Double): String {
    // Locale.US forces a '.' separator so trimEnd('.') works: 72.5 -> "72.50" -> "72.5", and 100.0
    // -> "100.00" -> "100." -> "100".
    val formatted = "%.2f".format(Locale.US, weight).trimEnd('0').trimEnd('.')
    return formatted.ifEmpty { "0" }
}

/**
 * Groups sets by [exerciseGroupKey], keeping the order in which each exercise first
 * appears; each group shows the name of its first set.
 */
fun groupSetsByExercise(sets: List<ExerciseSet>): List<ExerciseGroup<ExerciseSet>> {
    // LinkedHashMap keeps groups in the order each exercise first appears.
    val ordered = LinkedHashMap<String, MutableList<ExerciseSet>>()
    val displayNames = HashMap<String, String>()
    for (set in sets) {
        // A set with an id never joins a name-only group of the same name. The "name:" prefix
        // keeps name keys from colliding with ids.
        val key = exerciseGroupKey(set)
        // The first set's spelling becomes the header: "bench press" then "Bench Press" shows as
        // "bench press".
        displayNames.putIfAbsent(key, set.exerciseName)
        ordered.getOrPut(key) { mutableListOf() }.add(set)
    }
    // getValue cannot miss, because every key was put into both maps in the same iteration.
    return ordered.map { (key, value) -> ExerciseGroup(displayNames.getValue(key), value) }
}
