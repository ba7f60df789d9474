package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.data.XpDao
import java.time.LocalDate
import java.time.ZoneId

class XpAwarder(
    private val xpDao: XpDao,
    private val cardioDao: CardioDao,
    private val workoutDao: WorkoutDao,
    private val syncDao: SyncDao
) {

    /**
     * Sessions: a session not yet awarded earns its XP, capped by what was already
     * earned from sessions today. If an awarded session is now worth LESS than what it
     * has earned, the difference is reversed. A session whose sync rows are gone has
     * its remaining XP reversed.
     */
    private suspend fun syncSessions(today: LocalDate) {
        // Only sessions on/after the BACKFILL boundary count.
        val progress = xpDao.progress()
        val from = progress?.backfillFromDay?.let { LocalDate.ofEpochDay(it) } ?: today
        val fromMs = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        data class S(val id: String, val dateMs: Long, val sec: Int)
        // Cardio counts active seconds, while workouts count total duration.
        val all = (cardioDao.getAllCardioSessions().map { S(it.syncId, it.date, it.activeSec) } +
            workoutDao.getAllSessions().map { S(it.syncId, it.date, it.durationSec) })
            .filter { it.dateMs >= fromMs }
            .sortedBy { it.dateMs }   // oldest first

        for (s in all) {
            if (awarded(XpType.SESSION, s.id)) {
                val had = xpDao.sessionTotal(s.id)
                // Recompute with the current length; if it is now worth less than
                // what it has earned, reverse the difference.
                val desired = XpRules.sessionXp(s.sec)
                if (desired < had) {
                    // This is always negative here. For example, desired 30 and had 50 gives -20.
                    val grow = desired - had
                    award(XpType.SESSION, "${s.id}:edit:${s.sec / 60}", grow)
                }
            } else {
                // The cap reads today's SESSION sum on each pass, so awards made earlier in this
                // loop count against it.
                award(XpType.SESSION, s.id, XpRules.capSession(XpRules.sessionXp(s.sec), xpDao.sumOn("SESSION", today)))
            }
        }

        // Reverse XP for sessions whose sync rows no longer exist. Only original
        // awards (no ':' in the key) with a positive amount are checked; the
        // session's remaining total is reversed when it is above zero.
        xpDao.ofType("SESSION").forEach { e ->
            val src = e.sourceId
            // Keys with ':' are edit or deletion adjustments.
            if (!src.contains(':') &&           // original award only
                e.amount > 0 &&
                syncDao.cardio(src) == null &&  // no cardio sync row
                syncDao.workout(src) == null) { // no workout sync row
                val remaining = xpDao.sessionTotal(src)
                // The reversal brings this source's total to zero, so later runs find nothing
                // remaining. Its key contains ':', so it is never checked as an original.
                if (remaining > 0) award(XpType.SESSION, "$src:deleted", -remaining)
            }
        }
    }

}
