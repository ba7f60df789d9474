package com.obdero.fitnessapp.workout

/**
 * Pure string rules for exercise names: cleaning, keying and ids.
 */
object ExerciseNames {

    /** Inclusive length bounds for a user-entered custom exercise name. */
    const val MIN_LENGTH = 2
    /**
     * Inclusive: a 40-character name is in range and a 41-character one is not.
     */
    const val MAX_LENGTH = 40

    /** Prefix that marks an id as belonging to a custom exercise. */
    const val CUSTOM_PREFIX = "custom_"

    /**
     * Display-normal a name: trim, and collapse internal whitespace runs to one space.
     * Case is preserved — "7-Up" and "EZ Bar Curl" must survive this function untouched.
     */
    fun clean(raw: String): String = raw.trim().replace(Regex("\\s+"), " ")

    /**
     * The canonical key two spellings of the same exercise share:
     * lowercased, hyphens and underscores turned into spaces, apostrophes dropped,
     * then trimmed with whitespace runs collapsed.
     *
     * Treats "Shoulder-Press", "shoulder press" and "  Shoulder   Press  " as one
     * exercise.
     */
    fun key(raw: String): String =
        raw.lowercase()
            .replace('-', ' ')
            .replace('_', ' ')
            .replace("'", "")
            .replace("’", "")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * The id form of a name: the [key] with everything but letters, digits and spaces
     * removed, and spaces as underscores. "Lat Pull-down" -> `lat_pull_down`.
     */
    fun idFor(name: String): String =
        key(name).replace(Regex("[^a-z0-9 ]"), "").trim().replace(' ', '_')

    /** True for an id that starts with [CUSTOM_PREFIX]. */
    fun isCustomId(id: String): Boolean = id.startsWith(CUSTOM_PREFIX)

    /**
     * Everything alphanumeric, lowercased — spaces, hyphens and all other punctuation
     * removed. The deliberately loose form for *search*; [key] is the tighter canonical
     * form for identity.
     */
    fun compact(raw: String): String =
        raw.lowercase().filter { it.isLetterOrDigit() }
}
