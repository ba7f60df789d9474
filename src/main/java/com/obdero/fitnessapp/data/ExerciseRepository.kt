package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog
import com.obdero.fitnessapp.workout.ExerciseNames
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.MuscleFilter
import com.obdero.fitnessapp.workout.Tracking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The catalog form of a stored custom exercise; unknown enum names fall back as each parse says. */
fun CustomExercise.toExercise(): Exercise = Exercise(
    id, name, Muscle.parse(muscle), Equipment.parse(equipment), Tracking.parse(tracking),
    isCustom = true, archived = archived,
)

/**
 * The source the app reads the exercise library through: the built-in exercises combined with the
 * custom ones stored through [CustomExerciseDao], plus the mutations on those custom exercises.
 */
class ExerciseRepository(private val dao: CustomExerciseDao) {

    /** The built-ins plus everything the person has made. */
    fun observeCatalog(): Flow<ExerciseCatalog> =
        dao.observeAll().map { ExerciseCatalog(it.map(CustomExercise::toExercise)) }

    /** A one-shot snapshot of the catalog. */
    suspend fun catalog(): ExerciseCatalog = observeCatalog().first()

    /**
     * Each of these calls takes its own fresh snapshot of the catalog.
     */
    suspend fun all(): List<Exercise> = catalog().all

    suspend fun byId(id: String): Exercise? = catalog().byId(id)

    suspend fun search(
        query: String,
        filter: MuscleFilter? = null,
        equipment: Equipment? = null
    ): List<Exercise> = catalog().search(query, filter, equipment)

    /**
     * Up to [limit] recently used exercises. The backing query over-fetches so that dropping
     * archived exercises can still leave [limit] of them.
     */
    fun observeRecent(limit: Int): Flow<List<Exercise>> =
        combine(dao.observeRecentIds(limit + EXTRA_RECENTS), observeCatalog()) { ids, catalog ->
            ids.mapNotNull(catalog::byId)
                .filterNot(Exercise::archived)
                .take(limit)
        }

    /** How many saved workouts use each exercise, keyed by exercise id. */
    fun observeUsage(): Flow<Map<String, Int>> =
        dao.observeUsage().map { usage -> usage.associate { it.exerciseId to it.workouts } }

    suspend fun workoutsUsing(id: String): Int = dao.workoutsUsing(id)

    /* ---- validation ---- */

    /**
     * Checks a cleaned-up name for length and for collisions with a built-in exercise or another
     * custom one (other than [editingId]).
     *
     * `BuiltIn` and `Taken` both carry the existing exercise they collided with. `null` means the
     * name is acceptable.
     */
    fun validateName(catalog: ExerciseCatalog, raw: String, editingId: String? = null): ExerciseNameProblem? {
        // Lengths are measured after cleaning, so only the cleaned name must be 2 to 40
        // characters: a 1-character name is TooShort, a 41-character one TooLong.
        val name = ExerciseNames.clean(raw)
        return when {
            name.length < ExerciseNames.MIN_LENGTH -> ExerciseNameProblem.TooShort
            name.length > ExerciseNames.MAX_LENGTH -> ExerciseNameProblem.TooLong
            else -> catalog.builtInFor(name)?.let(ExerciseNameProblem::BuiltIn)
                ?: catalog.customNamed(name, editingId)?.let(ExerciseNameProblem::Taken)
        }
    }

    /* ---- mutations ---- */

    suspend fun create(
        name: String,
        muscle: Muscle,
        equipment: Equipment,
        tracking: Tracking
    ): Exercise? {
        // Null here means the cap is reached; the check runs before the insert.
        if (dao.count() >= MAX_CUSTOM) return null

        // One timestamp for both fields, so a new exercise has createdAt equal to updatedAt.
        val now = System.currentTimeMillis()
        val exercise = CustomExercise(
            name = ExerciseNames.clean(name),
            muscle = muscle.name,
            equipment = equipment.name,
            tracking = tracking.name,
            createdAt = now,
            updatedAt = now
        )
        dao.insert(exercise)
        return exercise.toExercise()
    }

    suspend fun update(
        id: String,
        name: String,
        muscle: Muscle,
        equipment: Equipment,
        tracking: Tracking
    ): Exercise? {
        // Null for an unknown id. The copy keeps createdAt and the archived flag unchanged.
        val existing = dao.get(id) ?: return null
        val edited = existing.copy(
            name = ExerciseNames.clean(name),
            muscle = muscle.name,
            equipment = equipment.name,
            tracking = tracking.name,
            updatedAt = System.currentTimeMillis()
        )
        dao.update(edited)
        return edited.toExercise()
    }

    suspend fun isAtLimit(): Boolean = dao.count() >= MAX_CUSTOM

    /**
     * Removes an exercise. If a saved workout or a strength template still refers to it, it is
     * archived instead so its id stays resolvable; otherwise it is deleted.
     */
    suspend fun remove(id: String): ExerciseRemoval? {
        val exercise = dao.get(id) ?: return null
        val using = dao.workoutsUsing(id)
        // Every strength template is decoded and scanned, so removal costs grows with the number
        // of templates, not just workouts.
        val inTemplate = dao.strengthTemplates().any { template ->
            SessionTemplate.decodeExercises(template.exercises).any { it.exerciseId == id }
        }
        if (using == 0 && !inTemplate) {
            dao.delete(exercise)
            return ExerciseRemoval.Deleted
        }
        // Archived rather than deleted, so the id still resolves for workouts and templates. The
        // count can be 0 when only a strength template refers to the exercise.
        dao.update(exercise.copy(archived = true, updatedAt = System.currentTimeMillis()))
        return ExerciseRemoval.Archived(using)
    }

    suspend fun restore(id: String) {
        // An unknown id is ignored without signalling.
        val exercise = dao.get(id) ?: return
        dao.update(exercise.copy(archived = false, updatedAt = System.currentTimeMillis()))
    }

    /**
     * With observeRecent(10), the query asks for 10 + 20 = 30 recent ids before filtering.
     */
    companion object {
        /** The cap on how many custom exercises may exist. */
        const val MAX_CUSTOM = 200

        /** The headroom [observeRecent] fetches so that dropping archived exercises can't leave it short. */
        private const val EXTRA_RECENTS = 20
    }
}
