package com.obdero.fitnessapp.workout

/**
 * The queryable view over the exercise catalog: built-ins merged with the user's own
 * custom exercises.
 *
 * [customs] may include archived exercises — [byId] has to resolve those for history —
 * but the pickers only ever see [pickable], which excludes them.
 */
class ExerciseCatalog(
    private val customs: List<Exercise> = emptyList(),
    builtIns: List<Exercise> = BuiltInExercises.all,
) {
    /** Built-ins first, in their given order, then customs A-Z. */
    val all: List<Exercise> = builtIns + customs.sortedBy { it.name.lowercase() }

    /**
     * On a duplicate id the later entry wins, so a custom sharing a built-in's id shadows the
     * built-in here. Archived customs are kept so history still resolves.
     */
    private val byId = all.associateBy { it.id }

    // Built-ins by name key; on a duplicate key the later built-in wins.
    private val builtInByKey = builtIns.associateBy { ExerciseNames.key(it.name) }

    /**
     * The exercises a picker may offer: everything not archived. Archived entries stay
     * in [all] so [byId] still resolves them.
     */
    val pickable: List<Exercise>
        get() = all.filter { !it.archived }

    /** Resolve an exercise by id, null if unknown. */
    fun byId(id: String?): Exercise? = id?.let(byId::get)

    /**
     * The name to *show* for a stored set: the live catalog name when the id resolves,
     * otherwise the stored name.
     */
    fun displayName(exerciseId: String?, storedName: String): String =
        byId(exerciseId)?.name ?: storedName

    /** The built-in a free-text name refers to, if any, by name key or alias. */
    fun builtInFor(name: String): Exercise? {
        val key = ExerciseNames.key(name)
        // A blank or apostrophe-only name keys to "", and it never resolves to a built-in or an
        // alias.
        if (key.isEmpty()) return null
        return builtInByKey[key]
            ?: BuiltInExercises.aliases[key]?.let(byId::get)
    }

    /**
     * The custom exercise a name refers to, if any.
     *
     * [excludingId] lets a rename skip its own row. Preference goes to an unarchived
     * match, else the first match wins.
     */
    fun customNamed(name: String, excludingId: String? = null): Exercise? {
        // Matching is by key, so "Shoulder-Press" finds a custom saved as "shoulder press". The
        // first pass prefers an unarchived row; the second accepts an archived one.
        val key = ExerciseNames.key(name)
        return customs.firstOrNull { it.id != excludingId && ExerciseNames.key(it.name) == key && !it.archived }
            ?: customs.firstOrNull { it.id != excludingId && ExerciseNames.key(it.name) == key }
    }

    /**
     * The catalog entry a free-text name aligns to, if any: built-in first, then a
     * custom.
     */
    fun match(name: String): Exercise? = builtInFor(name) ?: customNamed(name)

    /**
     * Search the pickable catalog.
     *
     * [query] is split into words and every word must appear in the name, so "bench
     * press" finds "Bench Barbell Press" and hyphenation does not matter. Words and
     * names are compared in [ExerciseNames.compact] form.
     * Names that start with the whole query sort first.
     */
    fun search(
        query: String,
        filter: MuscleFilter? = null,
        equipment: Equipment? = null,
    ): List<Exercise> {
        // Splitting on spaces and hyphens gives "pull-up row" -> ["pull", "up", "row"]. A blank
        // query leaves no words, so every pickable entry passes the name filter.
        val words = query.lowercase().split(Regex("[\\s-]+"))
            .map(ExerciseNames::compact)
            .filter { it.isNotEmpty() }
        // "bench press" compacts to "benchpress". sortedBy is stable, so each rank keeps the
        // catalog order: built-ins first, then customs A-Z.
        val whole = ExerciseNames.compact(query)
        return pickable
            .filter { filter == null || it.muscle.filter == filter }
            .filter { equipment == null || it.equipment == equipment }
            .filter { ex ->
                val name = ExerciseNames.compact(ex.name)
                // This is a substring test, not a word match, so "press" also matches a name
                // containing "pressdown".
                words.all(name::contains)
            }
            .let { matches ->
                if (whole.isEmpty()) matches
                else matches.sortedBy { if (ExerciseNames.compact(it.name).startsWith(whole)) 0 else 1 }
            }
    }
}
