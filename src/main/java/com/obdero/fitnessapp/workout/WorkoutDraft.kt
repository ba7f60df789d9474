package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/** Parses the weight field: blank is [WeightInput.Blank], anything unparseable or outside [0, 10000) is [WeightInput.Invalid]. */
internal fun parseWeight(text: String): WeightInput = when {
    text.isBlank() -> WeightInput.Blank
    else -> {
        // A decimal comma is accepted: "62,5" parses as 62.5.
        val w = text.trim().replace(',', '.').toDoubleOrNull()
        if (w != null && w >= 0 && w < 10_000) WeightInput.Value(w) else WeightInput.Invalid
    }
}

/**
 * The in-progress snapshot of a workout: which exercises are open, their rows, and which of them
 * has the added-weight helper switched on. Every edit is a plain function returning a new draft.
 *
 * [from] re-opens saved sets; [toSets] turns the draft back into sets.
 */
data class WorkoutDraft(
    val exercises: List<DraftExercise> = emptyList(),
    private val nextId: Long = 1L,
) {
    /**
     * Returns the current id plus a copy whose counter has moved on. Callers must build on the
     * returned draft, or the same id is handed out twice.
     */
    private fun newId(): Pair<Long, WorkoutDraft> = nextId to copy(nextId = nextId + 1)

    /** True once [exerciseId]'s catalog entry is already in the workout (re-adding adds a set). */
    fun contains(exerciseId: String): Boolean = exercises.any { it.exerciseId == exerciseId }

    fun addExercise(exercise: Exercise, units: UnitSystem, last: ExerciseSet? = null): WorkoutDraft {
        // A catalog exercise that is already open gets another set in its first slot, not a second
        // slot. This keeps one slot per catalog id.
        if (contains(exercise.id)) return addSet(exercises.first { it.exerciseId == exercise.id }.id)
        val (exerciseKey, next) = newId()
        // Two ids are minted in order, the exercise key and then its first row. Only afterRow
        // carries the counter past both.
        val (rowKey, afterRow) = next.newId()
        // The helper starts on only for non-weight/reps tracking, and only when the last logged
        // weight is positive.
        val added = exercise.tracking != Tracking.WEIGHT_REPS && (last?.weight ?: 0.0) > 0
        val row = DraftSetRow(
            id = rowKey,
            weight = last?.weight?.takeIf { it > 0 }?.let { Units.weightValue(it, units) }.orEmpty(),
            reps = last?.reps?.takeIf { it > 0 }?.toString().orEmpty(),
            time = last?.durationSec?.takeIf { it > 0 }?.let(TimeEntry::digitsFor).orEmpty(),
        )
        val draft = draftOf(exerciseKey, exercise, listOf(row), added)
        return afterRow.copy(exercises = exercises + draft)
    }

    /** Swap [exercise] into the slot [exerciseId] occupies. Sets are cleared only when [keepSets] is off. */
    fun swap(exerciseId: Long, exercise: Exercise, keepSets: Boolean): WorkoutDraft {
        // If the incoming exercise already occupies another slot, nothing changes, so no catalog
        // id appears twice.
        if (exercises.any { it.exerciseId == exercise.id && it.id != exerciseId }) return this
        val (freshKey, next) = newId()
        return next.mapExercise(exerciseId) { old ->
            if (keepSets) {
                draftOf(old.id, exercise, old.sets, old.addedWeight && exercise.tracking != Tracking.WEIGHT_REPS)
            } else {
                draftOf(old.id, exercise, listOf(DraftSetRow(id = freshKey)), addedWeight = false)
            }
        }
    }

    /**
     * Rebuild [exercise]'s slots from the catalog exercise, keeping their rows. The helper switch
     * stays on only when the new tracking is not weight/reps.
     */
    fun refresh(exercise: Exercise): WorkoutDraft = copy(
        exercises = exercises.map { old ->
            if (old.exerciseId != exercise.id) old
            else draftOf(
                old.id,
                exercise,
                old.sets,
                old.addedWeight && exercise.tracking != Tracking.WEIGHT_REPS,
            )
        },
    )

    /** Toggle the added-weight column on an exercise; switching it off returns to bodyweight. */
    fun setAddedWeight(exerciseId: Long, on: Boolean): WorkoutDraft = mapExercise(exerciseId) { ex ->
        val effective = on && ex.tracking != Tracking.WEIGHT_REPS
        // Switching off blanks every row's weight text. Switching on keeps the rows as they are,
        // but the flag stays off for weight/reps tracking.
        val rows = if (on) ex.sets else ex.sets.map { it.copy(weight = "") } // off → plain bodyweight rows
        ex.copy(sets = rows, addedWeight = effective)
    }

    /** Move an exercise by [delta] slots. */
    fun move(exerciseId: Long, delta: Int): WorkoutDraft {
        val i = exercises.indexOfFirst { it.id == exerciseId }
        val j = i + delta
        // An unknown id or a target outside the list leaves the draft unchanged. For example, with
        // 3 exercises, moving index 2 by +1 gives j = 3, which is rejected.
        if (i < 0 || j !in exercises.indices) return this
        val list = exercises.toMutableList()
        // j is always valid after the removal. For example, moving A by +2 in [A, B, C]: removing
        // gives [B, C], and inserting at 2 gives [B, C, A].
        list.add(j, list.removeAt(i))
        return copy(exercises = list)
    }

    fun deleteExercise(exerciseId: Long): WorkoutDraft = copy(exercises = exercises.filterNot { it.id == exerciseId })

    fun addSet(exerciseId: Long): WorkoutDraft {
        val (setId, next) = newId()
        return next.mapExercise(exerciseId) { ex ->
            val seed = ex.sets.lastOrNull()
            // The new row copies the previous row's text. An exercise with no rows gets a blank
            // one.
            ex.copy(sets = ex.sets + DraftSetRow(id = setId, weight = seed?.weight ?: "", reps = seed?.reps ?: "", time = seed?.time ?: ""))
        }
    }

    /**
     * A null argument keeps that field. Pass "" to clear it.
     */
    fun updateSet(exerciseId: Long, setId: Long, weight: String? = null, reps: String? = null, time: String? = null): WorkoutDraft =
        mapExercise(exerciseId) { ex ->
            ex.copy(sets = ex.sets.map { row ->
                if (row.id != setId) row else row.copy(weight = weight ?: row.weight, reps = reps ?: row.reps, time = time ?: row.time)
            })
        }

    /** Delete a set, returning the removed snapshot so the caller can offer an undo. */
    fun deleteSet(exerciseId: Long, setId: Long): Pair<WorkoutDraft, RemovedSet?> {
        val ex = exercises.firstOrNull { it.id == exerciseId } ?: return this to null
        val index = ex.sets.indexOfFirst { it.id == setId }
        if (index < 0) return this to null
        // The index is taken before removal so that restore can reinsert the row at the same
        // position.
        val removed = RemovedSet(exerciseId, index, ex.sets[index])
        return mapExercise(exerciseId) { it.copy(sets = it.sets.filterNot { row -> row.id == setId }) } to removed
    }

    /** Put a [RemovedSet] back where it was. */
    fun restore(removed: RemovedSet): WorkoutDraft = mapExercise(removed.exerciseId) { ex ->
        val rows = ex.sets.toMutableList()
        // Rows may have been deleted since, so the index is clamped. For example, index 5 with 3
        // rows left appends at position 3.
        rows.add(removed.index.coerceIn(0, rows.size), removed.row)
        ex.copy(sets = rows)
    }

    /**
     * An unknown exerciseId leaves every exercise unchanged.
     */
    private fun mapExercise(exerciseId: Long, transform: (DraftExercise) -> DraftExercise): WorkoutDraft =
        copy(exercises = exercises.map { if (it.id == exerciseId) transform(it) else it })

    /**
     * True when some row is partially filled: it holds some data but is not complete. Rows with
     * every field blank do not count.
     */
    val hasIncompleteRows: Boolean
        get() = exercises.any { ex -> ex.sets.any { row -> !ex.isBlank(row) && !ex.isComplete(row) } }

    /**
     * Every COMPLETE row of every exercise as a set, numbered per exercise. The exercise's tracking
     * columns decide which fields survive – a time typed into a row that shows no time is dropped.
     */
    fun toSets(units: UnitSystem): List<ExerciseSet> = exercises.flatMap { ex ->
        ex.sets.filter { ex.isComplete(it) }.mapIndexed { i, row ->
            ExerciseSet(
                sessionId = 0L,
                exerciseName = ex.name,
                weight = ex.weightKg(row, units),
                reps = if (ex.showsReps) (ex.repsValue(row) ?: 0) else 0,
                setNumber = i + 1,
                exerciseId = ex.exerciseId,
                durationSec = if (ex.showsTime) ex.timeValue(row) else null,
            )
        }
    }

    companion object {
        /** Orders sets by the first appearance (lowest id) of their exercise group, then by set number. */
        fun ordered(sets: List<ExerciseSet>): List<ExerciseSet> {
            // Each group's rank is the position of its lowest-id set. The ties are then broken by
            // set number.
            val order = sets.sortedBy { it.id }.map(::exerciseGroupKey).distinct()
            return sets.sortedWith(compareBy({ order.indexOf(exerciseGroupKey(it)) }, { it.setNumber }))
        }

        /**
         * Group a workout's saved rows into drafts, resolving each group against the given
         * [catalog]. Ids are minted here; the drafts belong to exactly the returned object, so they
         * can never key-collide with anything that draft creates later.
         */
        fun from(sets: List<ExerciseSet>, catalog: ExerciseCatalog, units: UnitSystem): WorkoutDraft {
            // Ids run per group as rows first, then the exercise key. For example, with groups of
            // 3 and 2 rows, rows get 1–3 and the key is 4, then rows get 5–6 and the key is 7;
            // nextId ends at 8.
            var id = 1L
            val drafts = sets.groupBy(::exerciseGroupKey).values.map { group ->
                val first = group.first()
                val exercise = catalog.byId(first.exerciseId)
                    ?: if (first.exerciseId == null) catalog.match(first.exerciseName) else null
                val tracking = when {
                    // Every row is timed → seconds are what was logged, whatever the name resolves to.
                    group.all { it.durationSec != null } -> Tracking.TIME
                    // No row is timed although the catalog says TIME: rows with a weight read as
                    // weight/reps, otherwise as plain reps.
                    group.none { it.durationSec != null } && (exercise?.tracking ?: Tracking.WEIGHT_REPS) == Tracking.TIME ->
                        if (group.any { (it.weight ?: 0.0) > 0 }) Tracking.WEIGHT_REPS else Tracking.REPS
                    else -> exercise?.tracking ?: Tracking.WEIGHT_REPS
                }
                // The helper is on only when some row carries a weight.
                val addedWeight = tracking != Tracking.WEIGHT_REPS && group.any { (it.weight ?: 0.0) > 0 }
                val rows = group.mapIndexed { i, set ->
                    DraftSetRow(
                        id = id + i,
                        weight = set.weight?.takeIf { it > 0 }?.let { Units.weightValue(it, units) }.orEmpty(),
                        reps = set.reps?.takeIf { it > 0 }?.toString().orEmpty(),
                        time = set.durationSec?.takeIf { it > 0 }?.let(TimeEntry::digitsFor).orEmpty(),
                    )
                }
                val key = id + group.size
                id = key + 1
                DraftExercise(
                    id = key,
                    exerciseId = exercise?.id ?: first.exerciseId,
                    name = exercise?.name ?: first.exerciseName,
                    tracking = tracking,
                    sets = rows,
                    muscle = exercise?.muscle,
                    equipment = exercise?.equipment,
                    isCustom = exercise?.isCustom ?: false,
                    addedWeight = addedWeight,
                )
            }
            // nextId continues past every minted id, so later edits never reuse one. With no sets
            // it stays at 1.
            return WorkoutDraft(exercises = drafts, nextId = id)
        }

        private fun draftOf(id: Long, exercise: Exercise, sets: List<DraftSetRow>, addedWeight: Boolean) = DraftExercise(
            id = id,
            exerciseId = exercise.id,
            name = exercise.name,
            tracking = exercise.tracking,
            sets = sets,
            muscle = exercise.muscle,
            equipment = exercise.equipment,
            isCustom = exercise.isCustom,
            addedWeight = addedWeight,
        )
    }
}
