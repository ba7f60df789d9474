package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.ui.design.ActivityNames

/**
 * A single cardio session. [type] mirrors ActivityType's name.
 * [notes] is free-text context ("dog walk", "long wedding walk") so a glance at
 * history tells you what each session actually was. [manualEntry] flags sessions typed in
 * after the fact rather than tracked live.
 */
@Entity(tableName = "cardio_sessions")
data class CardioSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: Long,                     // start time, epoch millis
    val type: String,                   // ActivityType.name, e.g. "outdoor"
    val durationSec: Int,               // clock time — the whole session, pauses included
    val distanceMeters: Double,
    val steps: Int,
    val avgPace: Double,
    val caloriesBurned: Double = 0.0,
    val notes: String = "",
    val manualEntry: Boolean = false,
    val activityKind: String = "",      // a kind within a type (e.g. "walking"); "" = plain
    val movingSec: Int = 0,             // time actually moving, pauses excluded; 0 means "same as durationSec"
    val splitMarks: String = "",        // encoded per-distance pace marks; "" = none
    val originalDistanceMeters: Double? = null,  // distance before the first edit (null = never edited)
    val originalAvgPace: Double? = null,         // pace before the first edit (null = never edited)
    val savedAsWalk: Boolean = false,
    val title: String = "",              // the user's name for this session; "" = fall back to the kind-aware default name (ActivityNames.of)
    val segments: String = "",   // encoded run/walk interval tags; "" = an untagged session
    // Movement without registered steps; 0 (the default) means "not measured".
    val stepGapMeters: Double = 0.0,
    // Sync identity and the newer-wins clock.
    val syncId: String = newSyncId(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /** Time counted toward moving averages: movement time when the session tracked it, clock otherwise. */
    val activeSec: Int get() = if (movingSec > 0) movingSec else durationSec

    /** The name to show — the user's title, or the kind-aware default. */
    val name: String get() = title.ifBlank { ActivityNames.of(type, activityKind) }

    /** The run/walk interval tags, decoded — empty for an untagged session. */
    val segmentList: List<Segment> get() = if (segments.isBlank()) emptyList() else SessionSegments.decode(segments)

    /**
     * Whether this outdoor session actually ran. Tagged sessions count if any segment is a RUN;
     * untagged sessions fall back to their kind (anything but "walking").
     */
    val hasRun: Boolean
        get() = if (type != "outdoor") false else segmentList.let { segs ->
            if (segs.isEmpty()) activityKind != "walking" else segs.any { it.kind == SegmentKind.RUN }
        }
}
