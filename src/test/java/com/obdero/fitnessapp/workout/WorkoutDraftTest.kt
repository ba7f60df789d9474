/*
 * Exercises the workout draft, the exercise catalog and timed entry. Rows typed in the user's
 * units become sets in kilograms, a deleted set can be put back where it was, and catalog search,
 * filtering and naming follow their rules. The catalog holds one archived custom exercise
 * alongside the built-ins.
 */
package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.units.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class WorkoutDraftTest {
    private val catalog = ExerciseCatalog(
        customs = listOf(Exercise("custom_sled", "Sled push", Muscle.QUADS, Equipment.OTHER, Tracking.TIME, isCustom = true, archived = true)),
    )
    private val bench = catalog.byId("barbell_bench_press")!!

    @Test fun draftTurnsCompleteRowsIntoSetsInKilograms() {
        Locale.setDefault(Locale.US)
        // Adding the same exercise twice gives one exercise with two set rows, not two exercises.
        var draft = WorkoutDraft().addExercise(bench, UnitSystem.IMPERIAL).addExercise(bench, UnitSystem.IMPERIAL)
        val ex = draft.exercises.single()
        assertEquals(2, ex.sets.size)
        draft = draft.updateSet(ex.id, ex.sets[0].id, weight = "100", reps = "5")
            .updateSet(ex.id, ex.sets[1].id, weight = "abc", reps = "5")
        assertTrue(draft.hasIncompleteRows)
        // The row with weight "abc" is incomplete and left out. The row kept is 100 lb ×
        // 0.45359237 = 45.359237 kg, numbered 1, and reopened in metric it reads 45.36.
        val set = draft.toSets(UnitSystem.IMPERIAL).single()
        assertEquals(45.359237, set.weight!!, 1e-9)
        assertEquals(1, set.setNumber)
        assertEquals("barbell_bench_press", set.exerciseId)

        val reopened = WorkoutDraft.from(listOf(set.copy(id = 7)), catalog, UnitSystem.METRIC).exercises.single()
        assertEquals("Barbell bench press", reopened.name)
        assertEquals("45.36", reopened.sets.single().weight)
    }

    @Test fun deletedSetIsRestoredInPlace() {
        var draft = WorkoutDraft().addExercise(bench, UnitSystem.METRIC)
        val exId = draft.exercises.single().id
        // addSet copies the reps of the set before it, so the middle set also holds 8.
        draft = draft.updateSet(exId, draft.exercises.single().sets[0].id, reps = "8").addSet(exId).addSet(exId)
        val middle = draft.exercises.single().sets[1]
        val (without, removed) = draft.deleteSet(exId, middle.id)
        assertEquals(2, without.exercises.single().sets.size)
        assertEquals(draft, without.restore(removed!!))
        assertEquals("8", middle.reps)
    }

    @Test fun catalogSearchAndTimeEntry() {
        assertEquals("Bench dip", catalog.search("bench").first().name)   // name starts with the query
        val chest = catalog.search("bench press", MuscleFilter.CHEST)
        assertTrue(chest.isNotEmpty() && chest.all { it.muscle.filter == MuscleFilter.CHEST })
        assertTrue(catalog.search("bench", MuscleFilter.LEGS).isEmpty())
        assertEquals(bench, catalog.builtInFor("Bench"))
        assertTrue(catalog.pickable.none { it.id == "custom_sled" })
        assertEquals("Sled push", catalog.displayName("custom_sled", "old name"))

        // Digits are read as minutes and seconds: "123" is 1:23 = 83 s, and "160" would be 1:60,
        // so it gives null. digitsFor turns 83 s back into "123".
        assertEquals(83, TimeEntry.seconds("123"))
        assertEquals(90, TimeEntry.seconds("90"))
        assertNull(TimeEntry.seconds("160"))
        assertEquals("123", TimeEntry.digitsFor(83))
    }
}
