package com.obdero.fitnessapp.data

import android.util.Log
import androidx.room.withTransaction
import com.obdero.fitnessapp.workout.ExerciseCatalog
import com.obdero.fitnessapp.workout.ExerciseNames
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.MuscleGroups
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One-time migration: give every logged [ExerciseSet] (and every entry in a strength [SessionTemplate])
 * an exercise id, merging duplicate custom exercises along the way.
 *
 * Runs in a single transaction; the `backfill:exerciseIds` flag is written as its last step.
 */
object ExerciseBackfill {
    private const val TAG = "ExerciseBackfill"
    const val DONE_KEY = "backfill:exerciseIds"

    /**
     * Calls within this process are serialised, so two runs never plan against the same rows at
     * once.
     */
    private val lock = Mutex()

    /** What the migration would change. Pure data, kept so the planning logic is unit-testable. */
    data class Plan(
        /** Duplicate group: dupe custom id → the oldest id it collapses into. */
        val merges: Map<String, String> = emptyMap(),
        /** Absorbing customs that are archived while a duplicate of theirs is not. */
        val unarchive: Set<String> = emptySet(),
        /** Custom exercises created for names the catalog has no match for. */
        val newCustoms: List<CustomExercise> = emptyList(),
        /** exerciseId assignments: target id → set ids. */
        val setUpdates: Map<String, List<Long>> = emptyMap(),
        /** Template id → re-encoded strength payload, for templates whose encoding changed. */
        val templateUpdates: Map<Long, String> = emptyMap(),
        /** How many of [setUpdates]' assignments resolved to a built-in rather than a custom. */
        val setsToBuiltIns: Int = 0,
    ) {
        // unarchive is left out on purpose, because it is only ever filled when merges is.
        val isEmpty: Boolean
            get() = merges.isEmpty() && newCustoms.isEmpty() && setUpdates.isEmpty() && templateUpdates.isEmpty()
    }

    /** A logged set as the planner sees it. */
    data class SetRef(val id: Long, val name: String, val exerciseId: String?)

    /**
     * Pure planning: decide what to merge, create, just reference, and re-point — with no database and
     * no writes.
     *
     * A set/template entry "needs" an id when it has none, points at a merged-away custom, or points at
     * a custom that no longer exists.
     */
    fun plan(
        sets: List<SetRef>,
        templates: List<SessionTemplate>,
        customs: List<CustomExercise>,
        now: Long = System.currentTimeMillis(),
        newId: () -> String = CustomExercise::newId,
    ): Plan {
        /** dupe → absorbing id. */
        val merges = HashMap<String, String>()
        val unarchive = HashSet<String>()
        /**
         * Customs whose names share an ExerciseNames.key form a group. The first after sorting by
         * createdAt, then id, absorbs the rest. For example, A (createdAt 5) and B (createdAt 3)
         * give merges[A] = B.
         */
        customs.groupBy { ExerciseNames.key(it.name) }
            .values.filter { it.size > 1 }
            .forEach { group ->
                group.sortedWith(compareBy({ it.createdAt }, { it.id })).let { (keep) ->
                    group.filter { it.id != keep.id }.forEach { merges[it.id] = keep.id }
                    // Every group here has at least one merge, so unarchive is only ever non-empty
                    // alongside merges. That is why isEmpty can ignore it.
                    if (keep.archived && group.any { !it.archived }) unarchive.add(keep.id)
                }
            }

        // The catalog the planner resolves against; rebuilt whenever a custom is created.
        val survivors = customs.filter { it.id !in merges }
        val newCustoms = ArrayList<CustomExercise>()
        /**
         * Merged-away customs are left out of the catalog, so their names resolve to the absorbing
         * row.
         */
        var catalog = ExerciseCatalog(survivors.map { it.toExercise() })
        val survivorIds = survivors.map { it.id }.toSet()
        val setUpdates = LinkedHashMap<String, MutableList<Long>>()
        var toBuiltIns = 0

        fun resolve(exerciseId: String?, name: String): String? {
            // A merged-away id maps straight to its absorber, without looking at the name.
            merges[exerciseId]?.let { return it }
            val clean = ExerciseNames.clean(name)
            // A blank name resolves to null. A set is then skipped, and a template entry keeps a
            // null id.
            if (clean.isEmpty()) return null
            catalog.match(clean)?.let { return it.id }
            // No match: create a custom exercise for this name.
            val created = CustomExercise(
                id = newId(),
                name = clean.take(ExerciseNames.MAX_LENGTH),
                muscle = guessMuscle(clean).name,
                equipment = "OTHER",
                tracking = "WEIGHT_REPS",
                createdAt = now,
                updatedAt = now,
            )
            newCustoms.add(created)
            // The next name may be a variant of this one — it must match the row we just created
            // rather than mint a sibling.
            catalog = ExerciseCatalog((survivors + newCustoms).map { it.toExercise() })
            // A created custom's name is cut to 40 characters.
            return created.id
        }

        /**
         * Built-in ids and surviving custom ids are never touched. Only null, merged-away or
         * dangling custom ids are filled.
         */
        fun needsId(exerciseId: String?): Boolean =
            exerciseId == null ||
                exerciseId in merges ||
                (ExerciseNames.isCustomId(exerciseId) && exerciseId !in survivorIds)

        // Sets first: an id resolved once is the same id every template name resolves to.
        for (set in sets.sortedBy { it.id }) {
            if (!needsId(set.exerciseId)) continue
            val target = resolve(set.exerciseId, set.name) ?: continue
            if (target == set.exerciseId) continue
            // Set ids are grouped by target, so each target is written in batched calls.
            setUpdates.getOrPut(target) { ArrayList() }.add(set.id)
            // This counts sets, not distinct targets.
            if (!ExerciseNames.isCustomId(target)) toBuiltIns++
        }

        val templateUpdates = HashMap<Long, String>()
        templates.filter { it.type == "strength" }.forEach { template ->
            val decoded = SessionTemplate.decodeExercises(template.exercises)
            if (decoded.none { needsId(it.exerciseId) }) return@forEach
            val filled = decoded.map {
                // resolve may return null here, leaving the entry's id null.
                if (needsId(it.exerciseId)) it.copy(exerciseId = resolve(it.exerciseId, it.exerciseName)) else it
            }
            val encoded = SessionTemplate.encodeExercises(filled)
            // Only templates whose encoding actually changed are updated.
            if (encoded != template.exercises) templateUpdates[template.id] = encoded
        }

        return Plan(
            merges = merges,
            unarchive = unarchive,
            newCustoms = newCustoms,
            setUpdates = setUpdates,
            templateUpdates = templateUpdates,
            setsToBuiltIns = toBuiltIns,
        )
    }

    /** Coarse muscle guess for a name nothing in the catalog recognises. */
    fun guessMuscle(name: String): Muscle = when (MuscleGroups.of(name)) {
        "Chest" -> Muscle.CHEST
        "Back" -> Muscle.BACK
        "Shoulders" -> Muscle.SHOULDERS
        "Biceps" -> Muscle.BICEPS
        "Triceps" -> Muscle.TRICEPS
        "Legs" -> Muscle.QUADS
        "Glutes" -> Muscle.GLUTES
        "Hamstrings" -> Muscle.HAMSTRINGS
        "Calves" -> Muscle.CALVES
        "Core" -> Muscle.CORE
        else -> Muscle.FULL_BODY
    }

    /**
     * Apply the plan in one transaction; calls never interleave with each other.
     */
    suspend fun run(db: AppDatabase): Plan = lock.withLock {
        val dao = db.customExerciseDao()
        db.withTransaction {
            // All reads happen inside the transaction, so the plan and the writes see the same
            // rows.
            val customs = dao.all()
            val sets = dao.allSets().map { SetRef(it.id, it.exerciseName, it.exerciseId) }
            val plan = plan(sets, dao.strengthTemplates(), customs)
            // An empty plan returns before DONE_KEY is written.
            if (plan.isEmpty) return@withTransaction plan

            val now = System.currentTimeMillis()
            // Creates before assignments, so sets only point at rows that exist.
            plan.newCustoms.forEach { dao.insert(it) }
            // Batches of 500 keep each call's id list bounded: 1200 ids become calls of 500, 500
            // and 200.
            plan.setUpdates.forEach { (targetId, ids) -> ids.chunked(500).forEach { dao.pointSets(it, targetId) } }
            plan.templateUpdates.forEach { (id, exercises) -> dao.setTemplateExercises(id, exercises) }
            // This uses the snapshot read at the start. A row not found there is not updated.
            plan.unarchive.forEach { id ->
                customs.find { it.id == id }?.let { dao.update(it.copy(archived = false, updatedAt = now)) }
            }
            // Re-point first, delete second.
            plan.merges.forEach { (fromId, toId) ->
                dao.repointSets(fromId, toId)
                // The row is deleted only if it was in the snapshot.
                customs.find { it.id == fromId }?.let { dao.delete(it) }
            }

            Log.i(
                TAG,
                "Exercise ids: ${plan.setUpdates.values.sumOf { it.size }} set(s) given one " +
                    "(${plan.setsToBuiltIns} to built-ins), ${plan.newCustoms.size} custom exercise(s) created, " +
                    "${plan.templateUpdates.size} template(s) updated, ${plan.merges.size} duplicate(s) merged",
            )
            // Mark the backfill done unless the flag is already set.
            if (db.syncDao().state(DONE_KEY) != 1L) {
                db.syncDao().setState(SyncStateEntry(DONE_KEY, 1L))
            }
            plan
        }
    }
}
