/*
 * Checks SyncMerger's pure rules for pulled data. resolve picks an Action from local and remote
 * timestamps and delete flags. isProvisional tells whether a local edit falls inside a restore
 * window. mergeCompletions combines a remote day's completions with unpushed local ticks and
 * unticks. keepLocalStreak decides which streak copy survives.
 */
package com.obdero.fitnessapp.sync

import com.obdero.fitnessapp.sync.SyncMerger.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules SyncEngine applies to every pulled row, day and streak. */
class SyncMergerTest {
    /**
     * The helper takes remote right after local, unlike SyncMerger.resolve's own order.
     */
    private fun resolve(local: Long?, remote: Long, deletedLocally: Boolean = false, remoteDeleted: Boolean = false, restoring: Boolean = false) =
        SyncMerger.resolve(local, deletedLocally, remote, remoteDeleted, restoring)

    @Test fun remoteRowAgainstLocalRow() {
        assertEquals(Action.INSERT, resolve(local = null, remote = 5))
        // A newer remote time updates, an equal one is ignored and an older one leaves local as it
        // is.
        assertEquals(Action.UPDATE, resolve(local = 4, remote = 5))
        assertEquals(Action.IGNORE, resolve(local = 5, remote = 5))
        assertEquals(Action.KEEP_LOCAL, resolve(local = 6, remote = 5))
        // Restoring lets the cloud copy win over a newer local edit.
        assertEquals(Action.UPDATE, resolve(local = 6, remote = 5, restoring = true))
    }

    @Test fun deletesWinAndAreNotUndone() {
        // A remote delete removes the row even when the local copy is newer.
        assertEquals(Action.DELETE, resolve(local = 9, remote = 5, remoteDeleted = true))
        // With no local row there is nothing to delete, so nothing happens.
        assertEquals(Action.IGNORE, resolve(local = null, remote = 5, remoteDeleted = true))
        // A row deleted locally is not brought back, even while restoring.
        assertEquals(Action.KEEP_LOCAL, resolve(local = null, remote = 5, deletedLocally = true, restoring = true))
    }

    @Test fun localEditIsProvisionalUntilTheRestoreWindowEnds() {
        // With the second value null, nothing is provisional. Otherwise the first value is
        // provisional when it is null or not above the second: 100 against 100 is, 101 against 100
        // isn't.
        assertFalse(SyncMerger.isProvisional(100, null))
        assertTrue(SyncMerger.isProvisional(100, 100))
        assertFalse(SyncMerger.isProvisional(101, 100))
        assertTrue(SyncMerger.isProvisional(null, 100))
    }

    @Test fun dayCompletionsKeepUnpushedTicksAndUnticks() {
        val merged = SyncMerger.mergeCompletions(
            remote = mapOf("water" to 1L, "steps" to 2L),
            pendingCompleted = mapOf("run" to 3L),
            pendingUndone = setOf("steps"),
        )
        // The pending untick drops steps and the pending tick adds run, while water passes
        // through.
        assertEquals(mapOf("water" to 1L, "run" to 3L), merged)
    }

    @Test fun streakKeepsTheLaterEvaluatedDay() {
        // The arguments are local update time, local evaluated day, then the same pair for remote.
        // Day 20 beats day 19, whatever the update times.
        assertTrue(SyncMerger.keepLocalStreak(10, 20, 50, 19, restoring = false))
        assertFalse(SyncMerger.keepLocalStreak(50, 19, 10, 20, restoring = false))
        // Same day: the later update wins, a tie keeps local.
        assertTrue(SyncMerger.keepLocalStreak(10, 20, 10, 20, restoring = false))
        assertFalse(SyncMerger.keepLocalStreak(10, 20, 11, 20, restoring = false))
        // Restoring lets the remote streak win.
        assertFalse(SyncMerger.keepLocalStreak(10, 20, 1, 1, restoring = true))
        // A local streak with nothing evaluated never wins.
        assertFalse(SyncMerger.keepLocalStreak(null, null, 1, 1, restoring = false))
    }
}
