package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A finalized result for one period as seen by the local user.
 *
 * [winnerNames] holds every winner's name joined with [NAME_SEPARATOR]; [myRank] is this user's rank,
 * or null when they weren't ranked. [achParticipants], [achRank] and [achWon] hold the achievements-track
 * standings for the same period.
 */
@Entity(tableName = "friend_results")
data class FriendResultEntity(
    @PrimaryKey val periodId: String,
    val kind: String,
    val winnerUids: String,
    val winnerNames: String,
    val winnerSteps: Int,
    val myRank: Int?,
    val participants: Int,
    val iWon: Boolean,
    val createdAt: Long,
    /** Whether the local user has already seen the result banner. */
    val bannerSeen: Boolean = false,
    val achParticipants: Int = 0,
    val achRank: Int? = null,
    val achWon: Boolean = false,
    val achLast: Boolean = false,
) {
    /** The winners' names, with empty entries dropped. */
    val names: List<String> get() = winnerNames.split(NAME_SEPARATOR).filter { it.isNotEmpty() }

    companion object {
        /**
         * A control character rather than a comma or space, so names containing those split back
         * intact in [names]; a name holding this character itself would be split apart.
         */
        const val NAME_SEPARATOR = "\u001F" // unit separator
    }
}
