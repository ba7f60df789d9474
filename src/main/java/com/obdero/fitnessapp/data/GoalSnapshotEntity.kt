package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.streak.GoalSnapshot
import com.obdero.fitnessapp.streak.GoalSnapshots
import java.time.LocalDate

/**
 * One row per local date: the goal targets and water goal for that day. `targets` is String-encoded
 * via [com.obdero.fitnessapp.streak.GoalSnapshots].
 */
@Entity(tableName = "goal_snapshots")
data class GoalSnapshotEntity(@PrimaryKey val date: LocalDate, val targets: String, val waterMl: Int, val createdAt: Long) {

    /** The domain form of this row. */
    fun toSnapshot(): GoalSnapshot = GoalSnapshot(date, GoalSnapshots.decode(targets), waterMl)

    companion object {
        // createdAt is taken from [now], not from the snapshot; toSnapshot drops it again, so it
        // exists only on the stored row.
        fun of(s: GoalSnapshot, now: Long) =
            GoalSnapshotEntity(s.date, GoalSnapshots.encode(s.targets), s.waterMl, now)
    }
}
