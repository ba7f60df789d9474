package com.obdero.fitnessapp.friends

import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Pure logic: turns successive leaderboard emissions into "you passed X" toasts, ≤3/day. */
class Overtakes(private val counter: DayCounter) {

    data class Friend(val uid: String, val name: String, val steps: Int?, val updatedAt: Long?)

    interface DayCounter {
        fun get(day: LocalDate): Int
        fun add(day: LocalDate)
    }

    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts
    private var day: LocalDate? = null
    private val ahead = mutableMapOf<String, Boolean>()
    private val seenAt = mutableMapOf<String, Long>()

    fun feed(today: LocalDate, mySteps: Int, friends: List<Friend>, now: Long) {
        // tryEmit never suspends; a toast it drops still counts toward the daily limit.
        update(today, mySteps, friends, now)?.let { _toasts.tryEmit(it) }
    }

    @Synchronized
    fun update(today: LocalDate, mySteps: Int, friends: List<Friend>, now: Long): String? {
        // On a new day, forget who led, so the day's first emission never yields a pass.
        if (today != day) { day = today; ahead.clear(); seenAt.clear() }
        // Only friends with steps whose data is not older than what we've already seen.
        val fresh = friends.filter {
            it.steps != null && (it.updatedAt ?: 0L) >= (seenAt[it.uid] ?: 0L)
        }
        val passed = fresh.filter {
            // A pass needs the friend to have led on an earlier fresh emission and me to lead
            // strictly now.
            ahead[it.uid] == true && mySteps > it.steps!! &&
                it.updatedAt != null && now - it.updatedAt <= FRESH_MS
        }
        fresh.forEach {
            ahead[it.uid] = it.steps!! > mySteps
            it.updatedAt?.let { ts -> seenAt[it.uid] = ts }
        }
        val who = passed.maxByOrNull { it.steps!! } ?: return null
        // Checked after tracking is updated, so tracking continues past the daily limit.
        if (counter.get(today) >= MAX_A_DAY) return null
        counter.add(today)
        // Counts every friend, with null steps as zero; two friends ahead gives 3rd.
        val rank = 1 + friends.count { (it.steps ?: 0) > mySteps }
        return "You passed ${who.name}! You're ${ResultText.ordinal(rank)} today"
    }

    companion object {
        const val MAX_A_DAY = 3
        // A pass counts only if the friend's data was updated at most 30 minutes ago.
        const val FRESH_MS = 30 * 60 * 1000L
    }
}
