/*
 * Converts the app's local records to and from the String-keyed maps stored as cloud documents,
 * with one encoder and one decoder for each kind of record. Most encoders add updatedAt and a
 * deleted flag, and decoders read every field through the private helpers at the bottom. Those
 * helpers accept any Number and turn a missing or wrongly typed value into null, 0, "" or a given
 * fallback. Settings, progress and streak decoders also take the current local value: settings
 * fill gaps from it, progress merges field by field, and streak keeps local notice flags. Cardio
 * routes are packed into polyline strings that are decoded back by index.
 */
package com.obdero.fitnessapp.cloud

import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.Achievement
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.CustomExercise
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.GoalSnapshotEntity
import com.obdero.fitnessapp.data.HomeLayout
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.QuickStartActivity
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.data.WaterIntake
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.levels.AvatarShape
import com.obdero.fitnessapp.streak.GoalSnapshots
import com.obdero.fitnessapp.units.HeightUnit
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.WeightUnit
import java.time.LocalDate
import kotlin.io.encoding.Base64

// ─────────────────────────────────────────────────────────────────────────────
//  Pure mapping functions between local data classes and Firestore document
//  maps. The rules of the data contract:
//    • encode by key name, decode by key name;
//    • read with defaults — missing key ⇒ a safe default, never a crash;
//    • unknown keys are ignored on read by construction (only known keys are
//      pulled out of the map).
//  Nothing in this object touches Android or Firebase.
// ─────────────────────────────────────────────────────────────────────────────
object CloudModel {

    // Collection / document / sub-collection keys.
    const val USERS = "users"
    const val PROFILE = "profile"
    /**
     * The profile, progress and streak each live in a single document with the same id, "main",
     * inside their own collection.
     */
    const val PROFILE_DOC = "main"
    const val SESSIONS = "sessions"
    const val WORKOUTS = "workouts"
    const val TEMPLATES = "templates"
    const val CUSTOM_EXERCISES = "customExercises"
    const val ACHIEVEMENTS = "achievements"
    const val DAYS = "days"
    const val WATER = "waterEntries"
    const val XP = "xp"
    const val PROGRESS = "progress"
    const val PROGRESS_DOC = "main"
    const val STREAK = "streak"
    const val STREAK_DOC = "main"
    const val GOALS = "goals"
    /**
     * Same key that profileToCloud and profileFromCloud use for the Base64 photo text.
     */
    const val PHOTO = "photoJpeg"

    /**
     * The decoders read this key with the literal "updatedAt", so the two must stay equal.
     */
    const val UPDATED_AT = "updatedAt"
    const val DELETED = "deleted"

    // ── soft-delete tombstones ───────────────────────────────────────────────
    fun tombstone(updatedAt: Long): Map<String, Any?> =
        mapOf(UPDATED_AT to updatedAt, DELETED to true)

    /**
     * Only a real Boolean true counts; a missing key, null or a string "true" all read as not
     * deleted.
     */
    fun isDeleted(doc: Map<String, Any?>): Boolean = doc[DELETED] == true

    /**
     * A document without a numeric updatedAt reads as 0, older than any real timestamp.
     */
    fun updatedAt(doc: Map<String, Any?>): Long = longOf(doc, UPDATED_AT)

    // ── profile + settings (settings embedded in the profile document) ───────
    fun profileToCloud(profile: UserProfile, settings: AppSettings?): Map<String, Any?> = buildMap {
        put("fullName", profile.fullName)
        put("username", profile.username)
        put("heightCm", profile.heightCm)
        put("weightKg", profile.weightKg)
        put("strideLengthM", profile.strideLengthM)
        put("strideCustom", profile.strideCustom)
        put("dailyWaterGoalMl", profile.dailyWaterGoalMl)
        put("dateOfBirth", profile.dateOfBirth)
        put("createdAt", profile.createdAt)
        // Photo bytes go in as Base64 text because the map holds no raw byte arrays; a null photo
        // stays null.
        put("photoJpeg", profile.photoJpeg?.let { Base64.encode(it) })
        put("sex", profile.sex)
        put("pregnant", profile.pregnant)
        put("breastfeeding", profile.breastfeeding)
        put("waterGoalSuggested", profile.waterGoalSuggested)
        put("waterSuggestionSeenMl", profile.waterSuggestionSeenMl)
        // The settings key is left out when no settings are passed, and settingsFromCloud then
        // gets null and keeps the local settings.
        if (settings != null) put("settings", settingsToCloud(settings))
        put(UPDATED_AT, profile.updatedAt)
        // Writing false explicitly means a map written over an earlier tombstone carries a live
        // flag again.
        put(DELETED, false)
    }

    /**
     * Numeric fields go through doubleOf/longOf, so an integer stored as 180 comes back as 180.0
     * and a missing one as 0. Strings default to "", and strideLengthM and dateOfBirth stay null
     * when absent.
     */
    fun profileFromCloud(doc: Map<String, Any?>): UserProfile = UserProfile(
        fullName = string(doc, "fullName"),
        username = string(doc, "username"),
        heightCm = doubleOf(doc, "heightCm"),
        weightKg = doubleOf(doc, "weightKg"),
        strideLengthM = doubleOrNull(doc, "strideLengthM"),
        strideCustom = (doc["strideCustom"] as? Boolean) ?: false,
        dailyWaterGoalMl = longOf(doc, "dailyWaterGoalMl").toInt(),
        dateOfBirth = longOrNull(doc, "dateOfBirth"),
        createdAt = longOf(doc, "createdAt"),
        updatedAt = longOf(doc, "updatedAt"),
        photoJpeg = (doc["photoJpeg"] as? String)?.let {
            // Text that is not valid Base64 gives a null photo instead of throwing out of the
            // whole decode.
            runCatching { Base64.decode(it) }.getOrNull()
        },
        // Health/hydration keys default when a document lacks them.
        sex = doc["sex"] as? String,
        pregnant = (doc["pregnant"] as? Boolean) ?: false,
        breastfeeding = (doc["breastfeeding"] as? Boolean) ?: false,
        waterGoalSuggested = (doc["waterGoalSuggested"] as? Boolean) ?: false,
        waterSuggestionSeenMl = longOf(doc, "waterSuggestionSeenMl").toInt(),
    )

    /**
     * Enums are stored by their name for enumOr to match on read; heightUnit and weightUnit may be
     * written as null. The home layout is split into an order string and a hidden string.
     */
    fun settingsToCloud(s: AppSettings): Map<String, Any?> = mapOf(
        "unitSystem" to s.unitSystem.name,
        "heightUnit" to s.heightUnit?.name,
        "weightUnit" to s.weightUnit?.name,
        "largerControls" to s.largerControls,
        "hapticFeedback" to s.hapticFeedback,
        "shareActivityData" to s.shareActivityData,
        "workoutRemindersEnabled" to s.workoutRemindersEnabled,
        "reminderHour" to s.reminderHour,
        "reminderMinute" to s.reminderMinute,
        "quickStart" to s.quickStart.name,
        "historyNewestFirst" to s.historyNewestFirst,
        "inboxLastSeenAt" to s.inboxLastSeenAt,
        "glassSizeMl" to s.glassSizeMl,
        "themeMode" to s.themeMode.name,
        "accent" to s.accent.name,
        "avatarShape" to s.avatarShape.name,
        "homeCardOrder" to s.homeLayout.orderText(),
        "homeCardsHidden" to s.homeLayout.hiddenText(),
    )

    /**
     * Every field falls back to the local value when its key is missing, null or of the wrong
     * type, so a partial remote map overrides only what it holds. For example, a doc holding only
     * reminderHour = 7L returns the local settings with reminderHour 7.
     */
    fun settingsFromCloud(doc: Map<String, Any?>?, local: AppSettings): AppSettings {
        // A profile document with no settings entry leaves local settings unchanged.
        if (doc == null) return local
        // homeLayout is replaced only when a homeCardOrder string is present; the hidden string is
        // passed as null if it is absent. Unknown enum names keep the local value through enumOr
        // or the runCatching around valueOf.
        return local.copy(
            unitSystem = enumOr(doc["unitSystem"], local.unitSystem),
            heightUnit = (doc["heightUnit"] as? String)?.let { runCatching { HeightUnit.valueOf(it) }.getOrNull() } ?: local.heightUnit,
            weightUnit = (doc["weightUnit"] as? String)?.let { runCatching { WeightUnit.valueOf(it) }.getOrNull() } ?: local.weightUnit,
            largerControls = (doc["largerControls"] as? Boolean) ?: local.largerControls,
            hapticFeedback = (doc["hapticFeedback"] as? Boolean) ?: local.hapticFeedback,
            shareActivityData = (doc["shareActivityData"] as? Boolean) ?: local.shareActivityData,
            workoutRemindersEnabled = (doc["workoutRemindersEnabled"] as? Boolean) ?: local.workoutRemindersEnabled,
            reminderHour = longOrNull(doc, "reminderHour")?.toInt() ?: local.reminderHour,
            reminderMinute = longOrNull(doc, "reminderMinute")?.toInt() ?: local.reminderMinute,
            quickStart = enumOr(doc["quickStart"], local.quickStart),
            historyNewestFirst = (doc["historyNewestFirst"] as? Boolean) ?: local.historyNewestFirst,
            inboxLastSeenAt = longOrNull(doc, "inboxLastSeenAt") ?: local.inboxLastSeenAt,
            glassSizeMl = longOrNull(doc, "glassSizeMl")?.toInt() ?: local.glassSizeMl,
            themeMode = enumOr(doc["themeMode"], local.themeMode),
            accent = enumOr(doc["accent"], local.accent),
            avatarShape = enumOr(doc["avatarShape"], local.avatarShape),
            homeLayout = (doc["homeCardOrder"] as? String)
                ?.let { HomeLayout.parse(it, doc["homeCardsHidden"] as? String) } ?: local.homeLayout,
        )
    }

    // ── days (per-device steps, goal snapshot, streak status) ────────────────
    fun dayId(date: LocalDate): String = date.toString()

    /**
     * Steps and the phone id are nested under the deviceId, one entry per call. For example, ("A",
     * 5000, {"x" to 1}, t) gives stepsByDevice {"A": 5000}, phoneOf {} and completedGoals {"x":
     * 1}. Unlike most encoders it writes no deleted flag.
     */
    fun dayToCloud(
        deviceId: String,
        steps: Long,
        completedGoals: Map<String, Long>,
        updatedAt: Long,
        // Optional phone identifier for this device, stored under "phoneOf".
        phoneId: String? = null,
    ): Map<String, Any?> = mapOf(
        "stepsByDevice" to mapOf(deviceId to steps),
        "phoneOf" to (phoneId?.let { mapOf(deviceId to it) } ?: emptyMap<String, String>()),
        "completedGoals" to completedGoals,
        UPDATED_AT to updatedAt,
    )

    /**
     * Returns every device entry in the document; entries with a non-String key or a non-numeric
     * value are dropped, and 1234.7 reads as 1234.
     */
    fun stepsByDevice(doc: Map<String, Any?>): Map<String, Long> = longMap(doc, "stepsByDevice")

    /**
     * Keeps only entries whose key and value are both Strings; a missing map gives an empty
     * result.
     */
    fun phoneOf(doc: Map<String, Any?>): Map<String, String> =
        (doc["phoneOf"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
            (k as? String)?.let { key -> (v as? String)?.let { key to it } }
        }.toMap()

    /**
     * Filtered and converted the same way as stepsByDevice.
     */
    fun completedGoals(doc: Map<String, Any?>): Map<String, Long> = longMap(doc, "completedGoals")

    /**
     * A key is written only for a non-null input, so two nulls give an empty map. goalTargets
     * holds the decoded form of snapshot.targets, which snapshotFromCloud reads back as numbers
     * and encodes again.
     */
    fun dayExtrasToCloud(snapshot: GoalSnapshotEntity?, streakDay: StreakDayEntity?): Map<String, Any?> = buildMap {
        if (snapshot != null) {
            put("goalTargets", GoalSnapshots.decode(snapshot.targets))
            put("waterGoal", snapshot.waterMl)
        }
        if (streakDay != null) put("streakStatus", streakDay.status)
    }

    /**
     * The cast is unchecked: keys of goalTargets are not checked to be Strings, and only values
     * are filtered to Numbers.
     */
    @Suppress("UNCHECKED_CAST")
    fun snapshotFromCloud(date: LocalDate, doc: Map<String, Any?>): GoalSnapshotEntity? {
        // Returns null when the document has no goal targets. Non-numeric target values are
        // dropped. createdAt is the time of this read, not a stored value.
        val targets = doc["goalTargets"] as? Map<String, Any?> ?: return null
        // A missing waterGoal becomes 0 ml.
        return GoalSnapshotEntity(
            date = date,
            targets = GoalSnapshots.encode(
                targets.mapNotNull { (k, v) -> (v as? Number)?.let { k to it.toDouble() } }.toMap()
            ),
            waterMl = longOf(doc, "waterGoal").toInt(),
            createdAt = System.currentTimeMillis(),
        )
    }

    /**
     * Absent or non-string status gives null.
     */
    fun streakStatusFromCloud(doc: Map<String, Any?>): String? = doc["streakStatus"] as? String

    // ── xp events ────────────────────────────────────────────────────────────
    fun xpToCloud(e: XpEvent): Map<String, Any?> = mapOf(
        "type" to e.type,
        "sourceId" to e.sourceId,
        "amount" to e.amount,
        "localDate" to e.localDate.toString(),
        "createdAt" to e.createdAt,
        UPDATED_AT to e.createdAt,
        DELETED to false,
    )

    /**
     * Yields null unless type, sourceId and a parseable localDate are all present; amount and
     * createdAt default to 0.
     */
    fun xpFromCloud(doc: Map<String, Any?>): XpEvent? {
        val type = doc["type"] as? String ?: return null
        val sourceId = doc["sourceId"] as? String ?: return null
        // A missing date makes LocalDate.parse throw on null, and runCatching turns that into null
        // as well. The stored text is the ISO form written by LocalDate.toString in xpToCloud.
        val date = runCatching { LocalDate.parse(doc["localDate"] as? String) }.getOrNull() ?: return null
        return XpEvent(
            type = type, sourceId = sourceId, amount = longOf(doc, "amount").toInt(),
            localDate = date, createdAt = longOf(doc, "createdAt"),
        )
    }

    // ── progress / streak rows ───────────────────────────────────────────────
    fun progressToCloud(p: ProgressState): Map<String, Any?> = mapOf(
        "backfillDone" to p.backfillDone,
        "backfillFromDay" to p.backfillFromDay,
        "backfillXp" to p.backfillXp,
        "lastCelebratedLevel" to p.lastCelebratedLevel,
        "highestLevel" to p.highestLevel,
        "frame" to p.frame,
        "title" to p.title,
        "animatedRing" to p.animatedRing,
        "claimedLevels" to p.claimedLevels,
        "frameChosenByUser" to p.frameChosenByUser,
        "celebratedRewardLevels" to p.celebratedRewardLevels,
        "lockerSeenLevels" to p.lockerSeenLevels,
        UPDATED_AT to p.updatedAt,
        DELETED to false,
    )

    /**
     * Parses both comma lists, drops blanks and non-integers, and joins the distinct values in
     * ascending order. For example "3,1" and "2,3,x" give "1,2,3", and two empty strings give "".
     */
    private fun levelUnion(a: String, b: String): String =
        (a.split(',') + b.split(',')).mapNotNull { it.trim().toIntOrNull() }.toSortedSet().joinToString(",")

    /**
     * The remote row is read with defaults: levels start at 1 and animatedRing at true. A missing
     * frameChosenByUser falls back to whether a frame key exists, and the two newer level lists
     * fall back to claimedLevels.
     */
    fun progressMerged(doc: Map<String, Any?>, local: ProgressState?): ProgressState {
        val remote = ProgressState(
            backfillDone = (doc["backfillDone"] as? Boolean) ?: false,
            backfillFromDay = longOrNull(doc, "backfillFromDay"),
            backfillXp = longOf(doc, "backfillXp").toInt(),
            lastCelebratedLevel = longOrNull(doc, "lastCelebratedLevel")?.toInt() ?: 1,
            highestLevel = longOrNull(doc, "highestLevel")?.toInt() ?: 1,
            frame = doc["frame"] as? String,
            title = doc["title"] as? String,
            animatedRing = (doc["animatedRing"] as? Boolean) ?: true,
            claimedLevels = doc["claimedLevels"] as? String ?: "",
            frameChosenByUser = (doc["frameChosenByUser"] as? Boolean) ?: (doc["frame"] != null),
            celebratedRewardLevels = (doc["celebratedRewardLevels"] as? String) ?: (doc["claimedLevels"] as? String) ?: "",
            lockerSeenLevels = (doc["lockerSeenLevels"] as? String) ?: (doc["claimedLevels"] as? String) ?: "",
            updatedAt = longOf(doc, "updatedAt"),
        )
        // With no local row the remote one is used whole, except that backfillDone is forced to
        // false.
        if (local == null) return remote.copy(backfillDone = false)
        // Strictly greater, so on equal timestamps the local title, frame and ring win.
        val newer = if (remote.updatedAt > local.updatedAt) remote else local   // title / frame / ring
        // Counters take the maximum, flags are ORed and level lists are unioned, so progress only
        // moves forward whichever side is older. backfillFromDay keeps the local value when it is
        // set. Example: local highestLevel 5 at time 100 and remote 7 at time 90 give highestLevel
        // 7 with the local title and frame.
        return local.copy(
            backfillDone = local.backfillDone || remote.backfillDone,
            backfillFromDay = local.backfillFromDay ?: remote.backfillFromDay,
            backfillXp = maxOf(local.backfillXp, remote.backfillXp),
            lastCelebratedLevel = maxOf(local.lastCelebratedLevel, remote.lastCelebratedLevel),
            highestLevel = maxOf(local.highestLevel, remote.highestLevel),
            frame = newer.frame, title = newer.title, animatedRing = newer.animatedRing,
            claimedLevels = levelUnion(local.claimedLevels, remote.claimedLevels),
            // OR for user choices, union for the level sets.
            frameChosenByUser = local.frameChosenByUser || remote.frameChosenByUser,
            celebratedRewardLevels = levelUnion(local.celebratedRewardLevels, remote.celebratedRewardLevels),
            lockerSeenLevels = levelUnion(local.lockerSeenLevels, remote.lockerSeenLevels),
            updatedAt = maxOf(local.updatedAt, remote.updatedAt),
        )
    }

    /**
     * The two notice-seen flags are not written; streakFromCloud rebuilds them from the local row.
     */
    fun streakToCloud(s: DailyStreak): Map<String, Any?> = mapOf(
        "currentStreak" to s.currentStreak,
        "longestStreak" to s.longestStreak,
        "lastQualifyingDate" to s.lastQualifyingDate,
        "base" to s.base,
        "saversLeft" to s.saversLeft,
        "daysTowardNextSaver" to s.daysTowardNextSaver,
        "lastEvaluatedDay" to s.lastEvaluatedDay,
        "lastSavedDay" to s.lastSavedDay,
        "lastSavedStreak" to s.lastSavedStreak,
        "lastSaverEarnedDay" to s.lastSaverEarnedDay,
        UPDATED_AT to s.updatedAt,
        DELETED to false,
    )

    /**
     * All counters come from the remote document, and a missing saversLeft defaults to 3. Without
     * a local row, saverNoticeSeen is false but saverEarnedNoticeSeen is true. For example, local
     * lastSavedDay 20 seen and remote 21 give false, so the day-21 notice shows.
     */
    fun streakFromCloud(doc: Map<String, Any?>, local: DailyStreak?): DailyStreak = DailyStreak(
        currentStreak = longOf(doc, "currentStreak").toInt(),
        longestStreak = longOf(doc, "longestStreak").toInt(),
        lastQualifyingDate = longOrNull(doc, "lastQualifyingDate"),
        base = longOf(doc, "base").toInt(),
        saversLeft = longOrNull(doc, "saversLeft")?.toInt() ?: 3,
        daysTowardNextSaver = longOf(doc, "daysTowardNextSaver").toInt(),
        lastEvaluatedDay = longOrNull(doc, "lastEvaluatedDay"),
        lastSavedDay = longOrNull(doc, "lastSavedDay"),
        lastSavedStreak = longOf(doc, "lastSavedStreak").toInt(),
        // The seen-flags are kept only while the local day matches the remote
        // one, so a notice already seen here is not shown again.
        saverNoticeSeen = local != null && local.saverNoticeSeen && local.lastSavedDay == longOrNull(doc, "lastSavedDay"),
        lastSaverEarnedDay = longOrNull(doc, "lastSaverEarnedDay"),
        saverEarnedNoticeSeen = local == null || (
            local.saverEarnedNoticeSeen && local.lastSaverEarnedDay == longOrNull(doc, "lastSaverEarnedDay")),
        updatedAt = longOf(doc, "updatedAt"),
    )

    // ── water entries ────────────────────────────────────────────────────────
    fun waterToCloud(w: WaterIntake): Map<String, Any?> = mapOf(
        "date" to w.date,
        "amountMl" to w.amountMl,
        "createdAt" to w.loggedAt,
        UPDATED_AT to w.updatedAt,
        DELETED to false,
    )

    /**
     * The cloud key "createdAt" fills loggedAt. The default localId of 0 is passed on when the
     * caller has no local row id.
     */
    fun waterFromCloud(syncId: String, doc: Map<String, Any?>, localId: Long = 0): WaterIntake =
        WaterIntake(localId, longOf(doc, "date"), longOf(doc, "amountMl").toInt(),
            longOf(doc, "createdAt"), syncId = syncId, updatedAt = longOf(doc, "updatedAt"))

    // ── daily goals ──────────────────────────────────────────────────────────
    fun goalToCloud(g: DailyGoal): Map<String, Any?> = mapOf(
        "title" to g.title, "description" to g.description, "type" to g.type,
        "targetValue" to g.targetValue, "isCustom" to g.isCustom,
        "createdByUser" to g.createdByUser, UPDATED_AT to g.updatedAt, DELETED to false,
    )

    /**
     * Missing isCustom and createdByUser default to true, unlike most booleans here, which default
     * to false.
     */
    fun goalFromCloud(syncId: String, doc: Map<String, Any?>, localId: Long = 0): DailyGoal =
        DailyGoal(localId, string(doc, "title"), string(doc, "description"), string(doc, "type"),
            doubleOf(doc, "targetValue"), (doc["isCustom"] as? Boolean) ?: true,
            (doc["createdByUser"] as? Boolean) ?: true, syncId = syncId,
            updatedAt = longOf(doc, "updatedAt"))

    // ── cardio sessions + encoded polyline route ─────────────────────────────
    fun sessionToCloud(s: CardioSession, route: List<RoutePoint>): Map<String, Any?> {
        // Sorting by timestamp gives path, pathTimes and pathSteps the same index order, which
        // routeFromCloud depends on.
        val ordered = route.sortedBy { it.timestamp }
        // pathSteps is written only if some point has a step count. Points without one are stored
        // as -1, so steps [null, 12] go out as [-1, 12] and come back as [null, 12].
        return mapOf(
            "type" to s.type,
            "start" to s.date,
            "durationSec" to s.durationSec,
            "distanceMeters" to s.distanceMeters,
            "steps" to s.steps,
            "avgPace" to s.avgPace,
            "calories" to s.caloriesBurned,
            "notes" to s.notes,
            "manualEntry" to s.manualEntry,
            "activityKind" to s.activityKind,
            "movingSec" to s.movingSec,
            "splitMarks" to s.splitMarks,
            "originalDistanceMeters" to s.originalDistanceMeters,
            "originalAvgPace" to s.originalAvgPace,
            "savedAsWalk" to s.savedAsWalk,
            "title" to s.title,
            "segments" to s.segments,
            "stepGapMeters" to s.stepGapMeters,
            "path" to Polyline.encode(ordered.map { it.lat to it.lng }),
            "pathTimes" to Polyline.encodeLongs(ordered.map { it.timestamp }),
            "pathSteps" to if (ordered.any { it.steps != null })
                Polyline.encodeLongs(ordered.map { (it.steps ?: -1).toLong() }) else null,
            UPDATED_AT to s.updatedAt,
            DELETED to false,
        )
    }

    /**
     * originalDistanceMeters and originalAvgPace stay null when absent, while stepGapMeters falls
     * back to 0.0 and strings to "".
     */
    fun sessionFromCloud(syncId: String, doc: Map<String, Any?>, localId: Long = 0): CardioSession =
        CardioSession(
            id = localId, date = longOf(doc, "start"), type = string(doc, "type"),
            durationSec = longOf(doc, "durationSec").toInt(),
            distanceMeters = doubleOf(doc, "distanceMeters"), steps = longOf(doc, "steps").toInt(),
            avgPace = doubleOf(doc, "avgPace"), caloriesBurned = doubleOf(doc, "calories"),
            notes = string(doc, "notes"), manualEntry = (doc["manualEntry"] as? Boolean) ?: false,
            activityKind = (doc["activityKind"] as? String) ?: "",
            movingSec = longOf(doc, "movingSec").toInt(),
            splitMarks = (doc["splitMarks"] as? String) ?: "",
            originalDistanceMeters = doubleOrNull(doc, "originalDistanceMeters"),
            originalAvgPace = doubleOrNull(doc, "originalAvgPace"),
            savedAsWalk = (doc["savedAsWalk"] as? Boolean) ?: false,
            title = (doc["title"] as? String) ?: "",
            segments = (doc["segments"] as? String) ?: "",
            stepGapMeters = doubleOrNull(doc, "stepGapMeters") ?: 0.0,
            syncId = syncId, updatedAt = longOf(doc, "updatedAt"),
        )

    /**
     * Points are paired with times and steps by index, and the number of points sets the length of
     * the result.
     */
    fun routeFromCloud(doc: Map<String, Any?>, cardioSessionId: Long): List<RoutePoint> {
        val points = Polyline.decode(string(doc, "path"))
        // If pathTimes decodes shorter than the path, the extra points get timestamp 0.
        val times = Polyline.decodeLongs(string(doc, "pathTimes"))
        // Without pathSteps every point gets null steps; negative decoded values also become null
        // through takeIf.
        val steps = (doc["pathSteps"] as? String)?.let { Polyline.decodeLongs(it) }
        return points.mapIndexed { i, (lat, lng) ->
            RoutePoint(cardioSessionId = cardioSessionId, lat = lat, lng = lng,
                timestamp = times.getOrElse(i) { 0L }, steps = steps?.getOrNull(i)?.toInt()?.takeIf { it >= 0 })
        }
    }

    // ── workouts + sets (sets live inside the workout document) ──────────────
    fun workoutToCloud(w: WorkoutSession, sets: List<ExerciseSet>): Map<String, Any?> = mapOf(
        "date" to w.date,
        "notes" to w.notes,
        "durationSec" to w.durationSec,
        "sets" to sets.sortedBy { it.setNumber }.map { s ->
            mapOf("exerciseId" to s.exerciseId, "exerciseName" to s.exerciseName,
                "weight" to s.weight, "reps" to s.reps,
                "durationSec" to s.durationSec, "setNumber" to s.setNumber)
        },
        UPDATED_AT to w.updatedAt,
        DELETED to false,
    )

    /**
     * Sets are not part of the result; setsFromCloud reads them from the same document with the
     * local session id the caller supplies.
     */
    fun workoutFromCloud(syncId: String, doc: Map<String, Any?>, localId: Long = 0): WorkoutSession =
        WorkoutSession(localId, longOf(doc, "date"), string(doc, "notes"),
            longOf(doc, "durationSec").toInt(), syncId = syncId,
            updatedAt = longOf(doc, "updatedAt"))

    /**
     * List items that are not maps are skipped, so a malformed entry drops that one set, not the
     * workout.
     */
    @Suppress("UNCHECKED_CAST")
    fun setsFromCloud(doc: Map<String, Any?>, sessionId: Long): List<ExerciseSet> =
        ((doc["sets"] as? List<*>).orEmpty()).mapNotNull { item ->
            val m = item as? Map<String, Any?> ?: return@mapNotNull null
            // An empty exerciseId becomes null. weight and durationSec stay null when absent, and
            // reps and setNumber default to 0.
            ExerciseSet(
                sessionId = sessionId, exerciseName = string(m, "exerciseName"),
                weight = doubleOrNull(m, "weight"), reps = longOf(m, "reps").toInt(),
                setNumber = longOf(m, "setNumber").toInt(),
                exerciseId = (m["exerciseId"] as? String)?.ifEmpty { null },
                durationSec = longOrNull(m, "durationSec")?.toInt())
        }

    // ── users/{uid}/customExercises/{exerciseId} ─────────────────────────────
    // The Firestore document id is the exercise id.
    fun customExerciseToCloud(e: CustomExercise): Map<String, Any?> = mapOf(
        "name" to e.name,
        "muscle" to e.muscle,
        "equipment" to e.equipment,
        "tracking" to e.tracking,
        "archived" to e.archived,
        "createdAt" to e.createdAt,
        UPDATED_AT to e.updatedAt,
        DELETED to false,
    )

    /**
     * The document id is passed in as the exercise id, because the id is not stored in the map.
     */
    fun customExerciseFromCloud(id: String, doc: Map<String, Any?>): CustomExercise =
        CustomExercise(
            id = id, name = string(doc, "name"), muscle = string(doc, "muscle"),
            equipment = string(doc, "equipment"), tracking = string(doc, "tracking"),
            archived = (doc["archived"] as? Boolean) ?: false,
            createdAt = longOf(doc, "createdAt"), updatedAt = longOf(doc, "updatedAt"))

    // ── templates ────────────────────────────────────────────────────────────
    fun templateToCloud(t: SessionTemplate): Map<String, Any?> = mapOf(
        "name" to t.name, "type" to t.type, "notes" to t.notes,
        "durationSec" to t.durationSec, "distanceMeters" to t.distanceMeters,
        "steps" to t.steps, "exercises" to t.exercises,
        "createdAt" to t.createdAt, "lastUsedAt" to t.lastUsedAt,
        UPDATED_AT to t.updatedAt, DELETED to false,
    )

    /**
     * Arguments are positional, so their order must follow the SessionTemplate constructor; a
     * missing lastUsedAt reads as 0.
     */
    fun templateFromCloud(syncId: String, doc: Map<String, Any?>, localId: Long = 0): SessionTemplate =
        SessionTemplate(localId, string(doc, "name"), string(doc, "type"), string(doc, "notes"),
            longOf(doc, "durationSec").toInt(), doubleOf(doc, "distanceMeters"),
            longOf(doc, "steps").toInt(), string(doc, "exercises"),
            longOf(doc, "createdAt"), longOf(doc, "lastUsedAt"),
            syncId = syncId, updatedAt = longOf(doc, "updatedAt"))

    // ── achievements: only unlocked ones are written, seenAt alongside ───────
    fun achievementToCloud(a: Achievement): Map<String, Any?>? =
        a.dateUnlocked?.let { mapOf("unlockedAt" to it, "seenAt" to a.seenAt) }

    /**
     * achievementToCloud gives null for a locked achievement, and a document lacking unlockedAt
     * reads back as null here.
     */
    fun unlockedAt(doc: Map<String, Any?>): Long? = longOrNull(doc, "unlockedAt")
    /**
     * seenAt may be null both in the written map and on read.
     */
    fun seenAt(doc: Map<String, Any?>): Long? = longOrNull(doc, "seenAt")

    // ── local helpers ────────────────────────────────────────────────────────
    private fun string(doc: Map<String, Any?>, key: String): String = doc[key] as? String ?: ""
    /**
     * Any Number is accepted, so a Double value is cut toward zero by toLong.
     */
    private fun longOrNull(doc: Map<String, Any?>, key: String): Long? = (doc[key] as? Number)?.toLong()
    /**
     * Missing or non-numeric values read as 0.
     */
    private fun longOf(doc: Map<String, Any?>, key: String): Long = longOrNull(doc, key) ?: 0
    private fun doubleOrNull(doc: Map<String, Any?>, key: String): Double? = (doc[key] as? Number)?.toDouble()
    /**
     * Missing or non-numeric values read as 0.0.
     */
    private fun doubleOf(doc: Map<String, Any?>, key: String): Double = doubleOrNull(doc, key) ?: 0.0
    /**
     * Used for the per-device and per-goal maps; any pair with a non-String key or non-numeric
     * value is left out.
     */
    private fun longMap(doc: Map<String, Any?>, key: String): Map<String, Long> =
        (doc[key] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
            (k as? String)?.let { key2 -> (v as? Number)?.let { key2 to it.toLong() } }
        }.toMap()

    /**
     * Matches the exact enum name, case included; null, a non-string value or an unknown name
     * returns the fallback.
     */
    private inline fun <reified E : Enum<E>> enumOr(value: Any?, fallback: E): E =
        enumValues<E>().firstOrNull { it.name == value } ?: fallback
}
