package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.workout.ExerciseNames

/**
 * A saved, reusable session setup: name, type and targets. [lastUsedAt] and [createdAt] order
 * the list (see [SessionTemplateDao.observeAll]).
 *
 * [exercises] (strength templates only) holds the planned sets packed by [encodeExercises].
 *
 * [syncId]/[updatedAt] identify the template and its last change across devices.
 */
@Entity(tableName = "session_templates")
data class SessionTemplate(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** "outdoor", "strength" or "indoor". */
    val type: String,
    val notes: String = "",
    /** 0 = no duration target. */
    val durationSec: Int = 0,
    val distanceMeters: Double = 0.0,
    val steps: Int = 0,
    /** Planned sets for a strength template, see [encodeExercises]. Empty otherwise. */
    val exercises: String = "",
    val createdAt: Long,
    val lastUsedAt: Long,
    val syncId: String = newSyncId(),
    val updatedAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val TYPE_OUTDOOR = "outdoor"
        const val TYPE_STRENGTH = "strength"
        const val TYPE_INDOOR = "indoor"

        // Current serialization version; only "v2" lines are written.
        private const val V2 = "v2"

        /**
         * Packs [sets] one per line, fields separated by `|`. `|` and newlines in
         * [ExerciseSet.exerciseName] are replaced by spaces.
         *
         * v2 row: `v2|<exerciseId or "">|<exerciseName>|<weight or "">|<reps>|<durationSec or "">`
         */
        fun encodeExercises(sets: List<ExerciseSet>): String =
            sets.joinToString("\n") { s ->
                listOf(
                    V2,
                    s.exerciseId ?: "",
                    s.exerciseName.replace("|", " ").replace("\n", " "),
                    s.weight?.toString() ?: "",
                    s.reps.toString(),
                    s.durationSec?.toString() ?: "",
                ).joinToString("|")
            }

        /** Unpacks [encodeExercises]'s output. Malformed lines are skipped, never thrown on.
         *  Legacy three-field lines are still read. */
        fun decodeExercises(encoded: String): List<ExerciseSet> {
            // An empty string still yields one empty line, which splits to a single field and is
            // dropped, so "" decodes to an empty list.
            val sets = encoded.lines().mapNotNull { line ->
                val p = line.split("|")
                when {
                    // Encoding strips `|` from names, so a well-formed v2 row always splits into
                    // exactly six fields.
                    p.size == 6 && p[0] == V2 -> {
                        // Reps is the only required number. A blank or unparsable weight or
                        // duration becomes null rather than dropping the row.
                        val reps = p[4].toIntOrNull() ?: return@mapNotNull null
                        ExerciseSet(
                            sessionId = 0,
                            exerciseId = p[1].ifEmpty { null },
                            exerciseName = p[2],
                            weight = p[3].toDoubleOrNull(),
                            reps = reps,
                            setNumber = 0,
                            durationSec = p[5].toIntOrNull(),
                        )
                    }
                    // Legacy: exerciseName|weight|reps.
                    p.size == 3 -> {
                        // Legacy rows need a weight, so a row whose weight does not parse is
                        // skipped.
                        val weight = p[1].toDoubleOrNull() ?: return@mapNotNull null
                        val reps = p[2].toIntOrNull() ?: return@mapNotNull null
                        ExerciseSet(
                            sessionId = 0,
                            exerciseName = p[0],
                            weight = weight,
                            reps = reps,
                            setNumber = 0,
                        )
                    }
                    else -> null
                }
            }
            // setIndex counts 1, 2, ... per exercise (catalog id, else the name's key).
            val indexByKey = HashMap<String, Int>()
            // Sets are numbered in their encoded order. For example, A, A, B, A get setIndex 1, 2,
            // 1, 3.
            return sets.map { s ->
                val key = s.exerciseId ?: ExerciseNames.key(s.exerciseName)
                // Sets with a catalog id and sets without one are counted under different keys,
                // even when the names match.
                val idx = (indexByKey[key] ?: 0) + 1
                indexByKey[key] = idx
                s.copy(setNumber = idx)
            }
        }
    }
}
