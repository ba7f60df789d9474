package com.obdero.fitnessapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.firebase.firestore.FieldValue
import com.obdero.fitnessapp.achievement.AchievementEvaluator
import com.obdero.fitnessapp.achievement.ProximityNudger
import com.obdero.fitnessapp.cloud.AccountSummary
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.cloud.DeviceId
import com.obdero.fitnessapp.cloud.PhoneId
import com.obdero.fitnessapp.cloud.SessionFile
import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.data.HydrationRepository
import com.obdero.fitnessapp.data.TemplateRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.friends.FriendIds
import com.obdero.fitnessapp.friends.FriendNotifier
import com.obdero.fitnessapp.friends.FriendPublisher
import com.obdero.fitnessapp.friends.FriendResults
import com.obdero.fitnessapp.friends.FriendsRepository
import com.obdero.fitnessapp.friends.Overtakes
import com.obdero.fitnessapp.friends.UsernameClaims
import com.obdero.fitnessapp.friends.UsernameStatus
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.levels.AvatarBitmap
import com.obdero.fitnessapp.service.CardioSessionRecovery
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.steps.DailyStepsRepository
import com.obdero.fitnessapp.sync.SyncEngine
import com.obdero.fitnessapp.sync.SyncWorker
import com.obdero.fitnessapp.ui.friends.FriendsChip
import com.obdero.fitnessapp.ui.inbox.InboxEvent
import com.obdero.fitnessapp.widget.WidgetUpdater
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.xp.LevelRepository
import com.obdero.fitnessapp.xp.RewardCatalog
import com.obdero.fitnessapp.xp.XpAwarder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything that belongs to ONE signed-in account: its database, its repositories, its cloud sync
 * and the background work that runs for it. [start] launches that work and [stop] ends it.
 */
class UserSession(
    val app: FitnessApplication,
    /** Who this session belongs to, and so which database it holds. */
    val uid: String,
) {
    /** One per signed-in account. See [AppDatabase.forUser]. */
    val db: AppDatabase = AppDatabase.forUser(app, uid)

    /** Owns the background flows, the sync listener and the loops. Cancelled in [stop]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The achievement catalog for this account. */
    val achievementRepository: AchievementRepository by lazy { AchievementRepository(db.achievementDao()) }

    /** Posts the "almost there" nudges for this account. */
    val proximityNudger: ProximityNudger by lazy {
        ProximityNudger(
            db.workoutDao(), db.cardioDao(), db.dailyStreakDao(),
            achievementRepository, app.notifier, app.notificationState, scope
        )
    }

    internal val achievementEvaluator: AchievementEvaluator by lazy {
        AchievementEvaluator(
            db.workoutDao(), db.cardioDao(), achievementRepository, app.notifier, proximityNudger,
            { achievementsCanUnlock() }
        )
    }

    /** Owns the daily-goal check and the streak recompute. One per user. */
    val dailyGoalChecker: DailyGoalChecker by lazy {
        DailyGoalChecker(
            db.workoutDao(), db.cardioDao(), db.dailyGoalDao(), db.dailyStreakDao(),
            achievementEvaluator, db.waterIntakeDao(), db.userProfileDao(),
            app.notifier, app.notificationState, activityTotalsRepository, db.streakDayDao(),
            { dailyGoalCheckerReady() }
        )
    }

    /**
     * Posts a level-up notification for a pending celebration, but only while the app is not in the
     * foreground and only once per level.
     */
    internal suspend fun notifyLevelUpIfClosed() {
        val status = levelRepository.current()
        // With no pending celebration there is nothing to post.
        val level = status.pendingCelebration ?: return
        // The level is noted before any early return, so it is recorded even when no notification
        // is posted (foreground, already celebrated or already notified).
        levelRepository.noteLevel(level)
        // Levels at or below the last celebrated one are not announced.
        if (level <= status.progress.lastCelebratedLevel) return
        // In the foreground the app shows the level-up itself.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Once per level.
        val markers = app.getSharedPreferences("levels", Context.MODE_PRIVATE)
        // The "levels" file name has no uid in it, so this marker is shared by every account on
        // the device. The default 0 lets any first level through.
        if (markers.getInt("notifiedLevel", 0) >= level) return
        // The marker is written before the icon is rendered and the notification posted, so a
        // failure after this point does not post that level again.
        markers.edit().putInt("notifiedLevel", level).apply()

        val previous = status.progress.lastCelebratedLevel
        val prestige = LevelCalculator.levelName(level)
        // A new title is announced only when the level name differs from the one at the last
        // celebrated level.
        val newTitle = prestige != LevelCalculator.levelName(previous)
        val unlocks = RewardCatalog.notificationLine(level, status.uncelebrated)
        // For example, a new title gives "You're a <label> now. <unlocks>"; otherwise only the
        // unlocks line is shown.
        val text = if (newTitle) "You're a ${prestige.label} now. $unlocks" else unlocks

        val user = db.userProfileDao().get()
        // A seed of 0 means no accent was chosen.
        val accent = Color(app.settingsRepository.current().accent.seed.takeIf { it != 0L } ?: AccentColor.LAVENDER.seed)
        // If rendering fails the icon is null and the notification is still posted.
        val icon = runCatching {
            AvatarBitmap.render(app, user?.photoJpeg, status.frame, accent, fullName = user?.fullName)
        }.getOrNull()
        app.notifier.levelUp(level, text, icon)
    }

    /** Collects the owed rewards, but only once sync has restored this account. */
    internal suspend fun collectRewards() {
        // Rewards wait for restore. Callers reach this from start, sync and the goal checker.
        if (!sync.isRestored()) return
        levelRepository.collectRewards()
    }

    /**
     * Writes the account summary (identity, device, and once sync has restored, names and rollups)
     * through [sync]. Does nothing when the signed-in Firebase user is not this session's account.
     */
    suspend fun writeAccountSummary() {
        // A session that outlives a sign-out or account switch writes nothing, so it never sends
        // this account's data under another user.
        val auth = app.authRepository.currentUser?.takeIf { it.uid == uid }
            ?: return
        val settled = sync.isRestored()
        val user = db.userProfileDao().get()
        // Until sync has restored, names and rollups stay null and only identity and device are
        // sent.
        val names = user?.takeIf { settled }
            ?.run { AccountSummary.Names(fullName, username) }

        val rollups = if (!settled) null else {
            val streak = db.dailyStreakDao().get()
            val progress = db.xpDao().progress()
            val today = LocalDate.now()
            AccountSummary.Rollups(
                today,
                dailyStepsRepository.todayStepsNow().toLong(),
                streak?.currentStreak ?: 0,
                streak?.longestStreak ?: 0,
                progress?.highestLevel ?: 1,
                progress?.title,
                db.cardioDao().countSessions().toInt() + db.workoutDao().countSessions().toInt(),
                sync.lastSyncAt(),
            )
        }

        val identity = AccountSummary.Identity(
            auth.email,
            auth.displayName,
            // "firebase" is not a sign-in provider.
            auth.providerData.map { it.providerId }.filter { it != "firebase" },
            auth.metadata?.creationTimestamp,
        )
        val device = AccountSummary.Device(
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE.toLong(),
            SessionFile.deviceName(),
            Build.VERSION.RELEASE,
            PhoneId.get(app),
        )

        sync.writeAccountSummary(
            AccountSummary.fields(identity, names, device, rollups, FieldValue.serverTimestamp()),
        )
    }

    val levelRepository: LevelRepository by lazy { LevelRepository(db.xpDao()) }

    /** Awards XP; wires itself into the goal checker's callbacks when first built. */
    val xpAwarder: XpAwarder by lazy {
        // The goal-checker callbacks are only wired when this lazy first runs. Until something
        // reads xpAwarder, dailyGoalChecker fires none of them; start only reads it once sync has
        // restored.
        val awarder = XpAwarder(
            db.xpDao(), db.dailyGoalDao(), db.cardioDao(),
            db.workoutDao(), db.achievementDao(), db.syncDao(),
            activityTotalsRepository, dailyGoalChecker
        )
        dailyGoalChecker.onGoalsChecked = { syncXpAndNotify(awarder) }
        dailyGoalChecker.onTodayCounted = { length -> awarder.recordStreakDay(length) }
        dailyGoalChecker.onDaysJudged = AwardStreakDays(awarder)
        awarder
    }

    val activityTotalsRepository: ActivityTotalsRepository by lazy {
        ActivityTotalsRepository(
            db.cardioDao(), db.workoutDao(), db.dailyStepsDao(),
            db.userProfileDao(), db.stepBucketDao(),
        )
    }

    val goalRepository: GoalRepository by lazy {
        GoalRepository(db.dailyGoalDao(), db.dailyStreakDao(), dailyGoalChecker, db.streakDayDao())
    }

    val repository: WorkoutRepository by lazy {
        WorkoutRepository(db.workoutDao(), achievementEvaluator, dailyGoalChecker)
    }

    val cardioRepository: CardioRepository by lazy {
        CardioRepository(db.cardioDao(), achievementEvaluator, dailyGoalChecker)
    }

    val userProfileRepository: UserProfileRepository by lazy {
        UserProfileRepository(db.userProfileDao())
    }

    val hydrationRepository: HydrationRepository by lazy {
        HydrationRepository(db.waterIntakeDao(), dailyGoalChecker)
    }

    val waterGoalRepository: WaterGoalRepository by lazy {
        WaterGoalRepository(db.userProfileDao(), db.cardioDao(), db.workoutDao(), db.streakDayDao())
    }

    /** Daily step totals. */
    val dailyStepsRepository: DailyStepsRepository by lazy {
        DailyStepsRepository(app, db.dailyStepsDao(), db.stepBucketDao())
    }

    /** Session templates ("My programs"). */
    val templateRepository: TemplateRepository by lazy {
        TemplateRepository(db.sessionTemplateDao())
    }

    /** Custom strength exercises on top of the built-in catalog. */
    val exerciseRepository: ExerciseRepository by lazy {
        ExerciseRepository(db.customExerciseDao())
    }

    /** The username claims kept in Firestore. */
    val usernameClaims: UsernameClaims by lazy {
        UsernameClaims(CloudStore.firestore)
    }

    /** Whether this account already holds its username. */
    val usernameStatus: UsernameStatus by lazy {
        UsernameStatus(app, uid)
    }

    /** Friend connections for this account. */
    val friends: FriendsRepository by lazy {
        FriendsRepository(uid, CloudStore.firestore, usernameClaims)
    }

    /**
     * Friend notifications. Building it also hooks friendships created on this device, so the
     * notifier hears about them.
     */
    val friendNotifier: FriendNotifier by lazy {
        FriendNotifier(
            app, uid, friends,
            { friendNotificationsEnabled() },
            app.notifier::friendsUpdate,
        ).also { notifier ->
            friends.onFriendshipCreated = { pairId ->
                notifier.madeHere(pairId)
                // This runs on the session scope, so after stop the launch does nothing.
                scope.launch { friendResults.check() }
            }
        }
    }

    /** Tracks new friend results for the inbox. */
    val friendResults: FriendResults by lazy {
        FriendResults(
            app, uid, db.friendResultDao(), friends, friendPublisher, activityTotalsRepository,
            { friendDisplayName() },
            { notifyFriendWin(it) },
            { ids, silent -> unlockAndSyncXp(ids, silent) },
            { isSyncRestored() },
        )
    }

    /** Per-account overtake day counters, kept in their own preferences file. */
    val overtakes: Overtakes by lazy {
        // Each account has its own file, and a missing key counts as 0.
        val prefs = app.getSharedPreferences("friends_overtakes_$uid", Context.MODE_PRIVATE)
        Overtakes(PrefsDayCounter(prefs))
    }

    /** Inbox events built from the stored friend results. */
    fun friendInboxEvents(): Flow<List<InboxEvent>> =
        FriendInboxEventsFlow(db.friendResultDao().observeResults(), this)

    /** Publishes this account's totals to its friends. */
    val friendPublisher: FriendPublisher by lazy {
        FriendPublisher(
            app, uid, friends,
            db.userProfileDao(),
            db.dailyStreakDao(),
            db.xpDao(),
            activityTotalsRepository,
        )
    }

    // Remembers whether the friends card was hidden while there were no friends.
    private val friendsCardPrefs: SharedPreferences by lazy {
        app.getSharedPreferences("friends_card_$uid", Context.MODE_PRIVATE)
    }

    fun friendsCardHiddenWhileAlone(): Boolean = friendsCardPrefs.getBoolean(KEY_HIDDEN_WHILE_ALONE, false)

    /** Hides the friends card and remembers that it was hidden while alone. */
    suspend fun hideFriendsCardWhileAlone() {
        // Order matters: setFriendsCardShown clears the marker, so the marker must be set after it
        // or it would be erased.
        setFriendsCardShown(false)
        // commit writes synchronously, so the marker is on disk before this returns.
        friendsCardPrefs.edit().putBoolean(KEY_HIDDEN_WHILE_ALONE, true).commit()
    }

    /** Shows or hides the friends card on the home layout and forgets the hidden-while-alone marker. */
    suspend fun setFriendsCardShown(shown: Boolean) {
        val settings = app.settingsRepository.current()
        app.settingsRepository.setHomeLayout(settings.homeLayout.withVisible(HomeCard.FRIENDS, shown))
        // Any explicit show or hide clears the marker, so a later friend arrival no longer brings
        // the card back over that choice.
        friendsCardPrefs.edit().remove(KEY_HIDDEN_WHILE_ALONE).commit()
    }

    /** Brings the card back once there are friends, if it was hidden while alone. */
    suspend fun showFriendsCardIfFriends(hasFriends: Boolean) {
        if (hasFriends && friendsCardHiddenWhileAlone()) setFriendsCardShown(true)
    }

    /** Claims the chosen username at setup. Returns the claim result, or null when the claim failed. */
    suspend fun claimUsernameAtSetup(typed: String): UsernameClaims.Result? =
        runCatching { usernameClaims.claim(uid, typed) }.getOrNull()?.also { result ->
            if (result == UsernameClaims.Result.CLAIMED) usernameStatus.markClaimed()
        }

    /**
     * Whether a typed username is unclaimed or already held by this account. Null when the lookup
     * failed.
     */
    suspend fun usernameFree(typed: String): Boolean? = runCatching {
        val holder = usernameClaims.lookup(typed)?.first
        // No holder means unclaimed, and a holder equal to uid means this account already owns the
        // name.
        holder == null || holder == uid
    }.getOrNull()

    /**
     * Claims a new username in place of the current one. `null` means the name is now yours;
     * anything else is the message to show under the field.
     */
    suspend fun pickNewUsername(typed: String): String? {
        // Local rules are checked first, so a bad name never reaches the network.
        FriendIds.usernameProblem(typed)?.let { return it }
        val profile = userProfileRepository.getProfile()
            ?: return "Couldn't load your profile"
        return when (
            try {
                usernameClaims.claim(uid, typed, profile.username)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return "Couldn't check that name. Check your connection and try again."
            }
        ) {
            UsernameClaims.Result.CLAIMED -> {
                // The trimmed name is stored.
                userProfileRepository.updateUsername(typed.trim())
                usernameStatus.markClaimed()
                null
            }
            UsernameClaims.Result.TAKEN -> "That username is taken"
            // The local rules are checked again to give a specific message. The generic text
            // covers names the server rejects for other reasons.
            UsernameClaims.Result.INVALID -> FriendIds.usernameProblem(typed) ?: "That username can't be used"
        }
    }

    /**
     * Replaces the stored profile photo with a smaller copy, when one can be made. A photo that
     * cannot be shrunk is left as it is.
     */
    internal suspend fun shrinkLargePhoto() {
        if (!sync.isRestored()) return
        val local = userProfileRepository.getProfile()?.photoJpeg ?: return
        // Shrinking runs on Default, off the IO pool. A null result means the photo cannot be
        // shrunk and the stored one is kept.
        val small = withContext(Dispatchers.Default) { shrinkPhotoIfLarge(local) } ?: return
        userProfileRepository.updatePhoto(small)
    }

    private suspend fun claimUsernameOnce() {
        // The claimed flag is checked first, so once claimed no network call is made. A claim that
        // throws returns without asking for a new name, so it is tried again on the next start.
        if (usernameStatus.claimed) return
        if (!sync.isRestored()) return
        val profile = userProfileRepository.getProfile() ?: return
        val result = runCatching { usernameClaims.claim(uid, profile.username) }.getOrNull() ?: return
        if (result == UsernameClaims.Result.CLAIMED) {
            usernameStatus.markClaimed()
        } else {
            // The name could not be claimed for this account.
            usernameStatus.askForNewName()
        }
    }

    /** Cloud sync for this account. */
    val sync: SyncEngine by lazy {
        SyncEngine(
            app, uid, db, app.settingsRepository, scope,
            onRemoteDataApplied = { writeAccountSummary() },
            afterSync = { collectRewards(); notifyLevelUpIfClosed() },
            onRemoteWipe = { wipeLocalData() },
            beforeSync = {
                dailyGoalChecker.recheckDay(System.currentTimeMillis())
                dailyGoalChecker.recomputeStreak()
            },
        )
    }

    fun start() {
        SyncWorker.runNow(app)
        // The listener only starts when the app is in the foreground; the lifecycle is read on the main thread.
        scope.launch(Dispatchers.Main) {
            if (ProcessLifecycleOwner.get().lifecycle.currentState
                    .isAtLeast(Lifecycle.State.STARTED)
            ) sync.startListening()
        }
        scope.launch { WidgetUpdater.observe(app, this@UserSession) }
        // Runs the sync worker whenever the urgent pending count changes.
        scope.launch {
            db.syncDao().observeUrgentPendingCount().collect {
                SyncWorker.runNow(app)
            }
        }
        // Prepopulate achievement and goal catalogs, then grade and clean up.
        scope.launch {
            achievementRepository.prepopulateIfNeeded()
            goalRepository.prepopulateIfNeeded()
            app.revokeOldRuleStreakDayOnce(dailyGoalChecker)
            // The XP backfill runs only after restore, and only this path builds xpAwarder at
            // start.
            if (sync.isRestored()) xpAwarder.backfillOnce()
            collectRewards()
            db.syncDao().claimOwnSteps(
                DeviceId.pastIds(app),
                DeviceId.get(app)
            )
            dailyGoalChecker.recheckDay(System.currentTimeMillis())
            dailyGoalChecker.recomputeStreak()
            repository.deleteEmptySessions()
        }
        scope.launch { claimUsernameOnce() }
        scope.launch {
            runCatching { shrinkLargePhoto() }
        }
        // Friend checks only run once sync has restored; a failure in one does not stop the other.
        scope.launch {
            // Reading friendNotifier here, before the restore check, builds it and so installs the
            // friendship-created hook even when the checks below are skipped.
            val notifier = friendNotifier
            if (!sync.isRestored()) return@launch
            runCatching { notifier.check() }
            runCatching { friendResults.check() }
        }
        // Work that only runs while the app is in the foreground.
        scope.launch(Dispatchers.Main) {
            // The loop is cancelled when the app drops below STARTED and restarted on return, so
            // its delay starts over each time.
            ProcessLifecycleOwner.get().lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    while (isActive) {
                        // The delay comes first, so the first in-loop check runs one interval
                        // after reaching the foreground. The one-off launch above covers startup.
                        delay(FRIEND_STEPS_INTERVAL_MS)
                        // Each check has its own runCatching, so one failure does not skip the
                        // others or end the loop.
                        runCatching { friendNotifier.check() }
                        runCatching { friendResults.check() }
                        runCatching { publishToday() }
                    }
                }
            }
        }

        scope.launch { CardioSessionRecovery.detectInterruptedSession(app, cardioRepository) }

        // Rewrites the account summary when the profile's names change.
        scope.launch {
            // Only a change in full name or username triggers a rewrite. Other profile edits are
            // filtered out by distinctUntilChanged.
            db.userProfileDao().observe().map { user ->
                user?.fullName to user?.username
            }.distinctUntilChanged().collect {
                writeAccountSummary()
            }
        }
        // Regrades today when the stored steps or today's goals change.
        scope.launch {
            // combine emits only after both flows have produced a value. It then regrades on each
            // distinct steps and goals pair.
            combine(
                dailyStepsRepository.storedTodaySteps(),
                goalRepository.observeGoalsForToday()
            ) { steps, goals -> steps to goals }
                .distinctUntilChanged().collect {
                    dailyGoalChecker.recheckDay(System.currentTimeMillis())
                }
        }
        // Checks the goals again whenever the number of step goals met today changes.
        scope.launch {
            combine(dailyStepsRepository.storedTodaySteps(), goalRepository.observeGoalsForToday(), ::countMetStepGoals)
                .distinctUntilChanged().collect(DailyGoalCheckCollector(this@UserSession))
        }
        // New steps are sent up a little later.
        scope.launch { dailyStepsRepository.storedTodaySteps().distinctUntilChanged().collect(StepSyncCollector(this@UserSession)) }
        // The water goal follows the profile fields it derives from.
        scope.launch {
            UserProfileSummaryFlow(db.userProfileDao().observe()).distinctUntilChanged()
                .collect(WaterGoalReconcileCollector(this@UserSession))
        }
    }

    fun stop() {
        // Idempotent.
        if (stopped) return
        stopped = true
        // Listening and friends are closed before the scope is cancelled.
        sync.stopListening()
        friends.close()
        // A cancelled scope runs no new launches, so a stopped session cannot be started again.
        scope.cancel()
    }

    @Volatile
    var stopped = false
        private set

    private companion object {
        const val KEY_HIDDEN_WHILE_ALONE = "hidden_while_alone"

        /**
         * 60 × 1000 = 60,000 ms, one minute.
         */
        const val FRIEND_STEPS_INTERVAL_MS = 60 * 1000L
    }
}

/**
 * Returns true only once sync reports restored; this matches the daily goal check.
 */
private suspend fun UserSession.achievementsCanUnlock(): Boolean = sync.isRestored()

/**
 * Uses the same sync-restored check as the achievement evaluator.
 */
private suspend fun UserSession.dailyGoalCheckerReady(): Boolean = sync.isRestored()

/** Gate for posting a friend notification (respects the user's setting). */
private suspend fun UserSession.friendNotificationsEnabled(): Boolean =
    app.settingsRepository.current().friendNotifications

/** Display name for friend results; falls back to "You" when no non-blank full name is set. */
private suspend fun UserSession.friendDisplayName(): String =
    userProfileRepository.getProfile()?.fullName?.takeIf { it.isNotBlank() } ?: "You"

/** Post the "you won" notification for a result when friend notifications are enabled,
 *  selecting the matching period chip first. */
private suspend fun UserSession.notifyFriendWin(r: FriendResultEntity) {
    if (app.settingsRepository.current().friendNotifications) {
        // The chip is set before posting, and every kind other than "MONTH", including unexpected
        // values, selects WEEK.
        FriendsChip.set(app, if (r.kind == "MONTH") com.obdero.fitnessapp.friends.Period.MONTH else com.obdero.fitnessapp.friends.Period.WEEK)
        app.notifier.friendWin(com.obdero.fitnessapp.friends.ResultText.winNotification(r))
    }
}
