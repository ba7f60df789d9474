package com.obdero.fitnessapp.friends

import android.content.Context
import android.graphics.Bitmap
import com.obdero.fitnessapp.data.DailyStreakDao
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.UserProfileDao
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import com.obdero.fitnessapp.profile.ProfilePhoto
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelStatus
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlin.io.encoding.Base64
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Pushes this user's public profile, recent daily steps (`publicDays`) and period totals so
 * friends can rank and compare.
 *
 * - If the user has no friends or pending requests, it writes nothing and removes whatever it
 *   previously published.
 * - Syncs (upserts + prunes) the last [KEEP_DAYS] days, but only writes the days whose step count
 *   actually changed since the last publish, tracked per-uid in SharedPreferences.
 */
class FriendPublisher(
	context: Context,
	private val uid: String,
	private val friends: FriendsRepository,
	private val profileDao: UserProfileDao,
	private val streakDao: DailyStreakDao,
	private val xpDao: XpDao,
	private val totals: ActivityTotalsRepository,
	private val today: () -> LocalDate = { LocalDate.now() },
) {
	// Keyed by uid so each account keeps its own publish history.
	private val prefs = context.getSharedPreferences("friends_publish_$uid", Context.MODE_PRIVATE)
	private val lock = Mutex()

	/** Whether to publish anything (any friends or pending requests), cached for up to the
	 *  caller's max age so rapid syncs don't re-query. */
	@Volatile private var social: Pair<Long, Boolean>? = null

	private suspend fun isSocial(maxAgeMs: Long): Boolean {
		val c = social
		if (c != null && System.currentTimeMillis() - c.first < maxAgeMs) return c.second
		val v = friends.hasFriendsOrRequests()
		social = System.currentTimeMillis() to v
		return v
	}

	/** Publish the profile, the recent window and my period totals. */
	suspend fun publishAll() {
		// Full and fast publishes share this lock, so their Firestore writes and prefs updates
		// never interleave.
		lock.withLock {
			// A max age of 0 makes the cache miss, so a full publish re-queries the social state.
			if (!isSocial(0L)) { takeDown(); return@withLock }
			publishProfile()
			val todayDate = today()
			val ledger = totals.current()
			for (i in 0 until KEEP_DAYS) {
				val day = todayDate.minusDays(i.toLong())
				publishDay(day, ledger.stepsOn(day))
			}
			publishTotals(myTotals(ledger))
			// prune any days older than the window we published (both Firestore + local)
			val cutoff = todayDate.minusDays(KEEP_DAYS - 1L).toString()
			val docs = friends.publicDays(uid).get().await().documents
			for (d in docs) if (d.id < cutoff) d.reference.delete().await()
			val ed = prefs.edit()
			prefs.all.keys.filter { it.startsWith(DAY_PREFIX) && it.removePrefix(DAY_PREFIX) < cutoff }
				.forEach { ed.remove(it) }
			ed.apply()
		}
	}

	/**
	 * Publish TODAY's live count (+ the new period totals) if it changed since the last publish.
	 * Gated by the cached social check; the writes are bounded by [WRITE_TIMEOUT_MS].
	 */
	suspend fun publishTodayIfChanged() {
		lock.withLock {
			val todayDate = today()
			val steps = totals.current().stepsOn(todayDate)
			// Checked before the social query, so an unchanged count costs no network round trip.
			// -1 marks a day never published, since stored counts are never negative.
			if (prefs.getInt(DAY_PREFIX + todayDate, -1) == steps) return@withLock
			if (!isSocial(SOCIAL_CHECK_MS)) return@withLock
			// If the timeout cancels the writes, any day or totals not yet stored in prefs is
			// retried on the next call.
			withTimeout(WRITE_TIMEOUT_MS) {
				publishDay(todayDate, steps)
				publishTotals(myTotals(totals.current()))
			}
		}
	}

	private suspend fun publishDay(day: LocalDate, steps: Int) {
		val key = DAY_PREFIX + day
		val count = steps.coerceIn(0, MAX_STEPS)
		// Compares the clamped count that was stored. Prefs are written only after the write's
		// await returns, so a failed write is retried on the next publish.
		if (prefs.getInt(key, -1) == count) return           // unchanged since last publish
		friends.publicDays(uid).document(day.toString())
			.set(mapOf("steps" to count, "updatedAt" to System.currentTimeMillis())).await()
		prefs.edit().putInt(key, count).apply()
	}

	/** My own period steps, for the ranking payload. The first active day with steps is passed
	 *  as the first day. */
	fun myTotals(t: ActivityTotals): PublicTotals {
		val today = today()
		// Null when no active day has steps.
		val firstDay = t.activeDays.firstOrNull { t.stepsOn(it) > 0 }
		return PeriodTotals.compute(today, firstDay, t::steps, System.currentTimeMillis())
	}

	private suspend fun publishTotals(p: PublicTotals) {
		val payload = mapOf(
			"weekId" to p.weekId, "weekSteps" to p.weekSteps.coerceIn(0, 700_000),
			"monthId" to p.monthId, "monthSteps" to p.monthSteps.coerceIn(0, 3_100_000),
			"year" to p.year, "yearSteps" to p.yearSteps.coerceIn(0, 36_500_000),
			"allTimeSteps" to p.allTimeSteps.coerceIn(0, 1_000_000_000),
			"firstDay" to p.firstDay,
			"lastWeekId" to p.lastWeekId, "lastWeekSteps" to p.lastWeekSteps.coerceIn(0, 700_000),
			"lastMonthId" to p.lastMonthId, "lastMonthSteps" to p.lastMonthSteps.coerceIn(0, 3_100_000),
		)
		// The hash covers the payload without updatedAt, so the timestamp alone never forces a
		// write.
		val h = payload.hashCode().toString()
		if (prefs.getString(KEY_TOTALS_HASH, null) == h) return   // unchanged → no write
		friends.publicTotals(uid).set(payload + ("updatedAt" to System.currentTimeMillis())).await()
		prefs.edit().putString(KEY_TOTALS_HASH, h).apply()
	}

	/** Publish the public profile (username, name, photo thumb, level, frame, streak) — only when it changes. */
	private suspend fun publishProfile() {
		val profile = profileDao.get() ?: return            // nothing to publish without a profile
		val streakRow = streakDao.get()
		val nowMs = System.currentTimeMillis()
		val username = profile.username.trim()
		val fullName = profile.fullName.trim()
		// A photo that fails to decode or compress yields null, so photoJpeg is published as null.
		val thumb = profile.photoJpeg?.let(Companion::thumbnail)
		val photoB64 = thumb?.let { Base64.Default.encode(it) } // null when there is no usable photo
		val level = LevelCalculator.level(xpDao.total())
		// The last day the streak was evaluated, if any.
		val evaluated = streakRow?.lastEvaluatedDay?.let(LocalDate::ofEpochDay)
		// The equipped frame (null = no frame).
		val frame = LevelStatus(xpDao.total(), xpDao.progress() ?: ProgressState()).frame
		val streak = streakRow.activeStreakDays(nowMs)
		val payload = mapOf(
			"username" to username, "displayName" to fullName, "photoJpeg" to photoB64, "level" to level,
			"frameId" to frame?.name,
			"streak" to streak.coerceIn(0, MAX_STREAK),
			"streakTodayDone" to streakRow.qualifiedToday(nowMs),
			"streakAsOf" to evaluated?.toString(),
		)
		val h = payload.hashCode().toString()
		if (prefs.getString(KEY_PROFILE_HASH, null) == h) return   // unchanged → no write
		friends.publicProfile(uid).set(payload + ("updatedAt" to nowMs)).await()
		prefs.edit().putString(KEY_PROFILE_HASH, h).apply()
	}

	private suspend fun takeDown() {
		// Empty prefs mean nothing has been recorded as published for this uid.
		if (prefs.all.isEmpty()) return                      // nothing was published — skip the roundtrip
		// remove every published day, the period-totals doc and the profile, then forget all local state
		val docs = friends.publicDays(uid).get().await().documents
		for (d in docs) d.reference.delete().await()
		friends.publicTotals(uid).delete().await()
		friends.publicProfile(uid).delete().await()
		// Local state is cleared only after every delete succeeded, so a failure part-way leaves
		// prefs non-empty and the takedown runs again.
		prefs.edit().clear().apply()
	}

	/** Drop the cached social state and local publish state for this uid. */
	fun forget() { social = null; prefs.edit().clear().apply() }

	companion object {
		const val KEEP_DAYS = 14
		const val MAX_STEPS = 100_000
		private const val DAY_PREFIX = "day:"
		private const val KEY_TOTALS_HASH = "totals_hash"
		private const val KEY_PROFILE_HASH = "profile_hash"
		private const val THUMB_PX = 96              // avatar thumbnail size
		const val MAX_STREAK = 10_000
		private const val SOCIAL_CHECK_MS = 15 * 60 * 1000L  // social-state cache for the fast-sync path
		private const val WRITE_TIMEOUT_MS = 20_000L  // timeout for the fast-sync writes

		/** Small square JPEG of the user's profile photo, or null if there's no photo / it can't be read. */
		fun thumbnail(jpeg: ByteArray): ByteArray? = runCatching {
			val src = ProfilePhoto.decodeForDisplay(jpeg, THUMB_PX) ?: return@runCatching null
			// Scales to exactly THUMB_PX by THUMB_PX, so a non-square decode is stretched.
			val scaled = Bitmap.createScaledBitmap(src, THUMB_PX, THUMB_PX, true)
			ByteArrayOutputStream().use { out ->
				scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
				out.toByteArray()
			}
		}.getOrNull()
	}
}
