package com.obdero.fitnessapp.workout

/**
 * Guesses the primary muscle group an exercise targets from its name, so the exercise list
 * can be filtered by "what I worked today". Keyword-matched, most specific first, so no
 * hand-maintained exercise tags are needed.
 *
 * Returns a muscle group label (Shoulders / Legs / Back / Biceps / …), or null
 * when the name doesn't point at one (e.g. "Battle ropes").
 */
object MuscleGroups {

    fun of(exerciseName: String): String? {
        // Padding both ends lets keywords with a trailing space like "lat " or "ab " match a final
        // word: "Cable lat" becomes " cable lat ". A blank name matches nothing and gives null.
        val n = " ${exerciseName.trim().lowercase()} " // pad so keywords ending in a space match at the end
        // Substring match, so rule order decides overlaps: "Leg curl" hits Hamstrings before
        // Biceps' "curl", and "Upright row" hits Shoulders before Back's "row".
        return rules.firstOrNull { (keywords, _) -> keywords.any(n::contains) }?.second
    }

    // Ordered most-specific first; the first rule with a matching keyword wins,
    // e.g. "leg curl" → Hamstrings before the generic "curl" → Biceps.
    private val rules: List<Pair<List<String>, String>> = listOf(
        listOf("upright row", "lateral raise", "rear delt", "face pull") to "Shoulders",
        listOf("leg curl", "hamstring", "romanian", "rdl") to "Hamstrings",
        listOf("calf", "calves") to "Calves",
        listOf("hip thrust", "glute", "bridge") to "Glutes",
        listOf("squat", "lunge", "leg press", "leg extension", "step up", "step-up", "quad") to "Legs",
        listOf("deadlift", "row", "pull-up", "pull up", "pullup", "chin-up", "chin up", "lat ", "lats", "pulldown", "pull down", "back") to "Back",
        listOf("shoulder", "overhead", "military", "ohp", "lateral raise", "front raise", "rear delt", "arnold", "shrug", "upright row") to "Shoulders",
        listOf("tricep", "dip", "skull", "pushdown", "push down", "close grip", "close-grip") to "Triceps",
        listOf("bicep", "curl", "hammer") to "Biceps",
        listOf("bench", "chest", "fly", "flye", "pec", "push-up", "push up", "pushup") to "Chest",
        listOf("plank", "crunch", "sit-up", "sit up", "situp", "ab ", "abs", "core", "leg raise", "russian twist", "oblique") to "Core",
        // Generic, last: a bare press is usually chest; bare dumbbell/barbell work is ambiguous → null.
        listOf("press") to "Chest",
    )
}
