package com.obdero.fitnessapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obdero.fitnessapp.account.ActiveSession
import com.obdero.fitnessapp.account.DeviceSessionGuard
import com.obdero.fitnessapp.account.LocalWipe
import com.obdero.fitnessapp.account.runKickFlow
import com.obdero.fitnessapp.achievement.ProximityNudger
import com.obdero.fitnessapp.auth.AuthError
import com.obdero.fitnessapp.auth.AuthRepository
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.cloud.DeviceId
import com.obdero.fitnessapp.cloud.FirestoreSessionRemote
import com.obdero.fitnessapp.cloud.PhoneId
import com.obdero.fitnessapp.cloud.SessionFile
import com.obdero.fitnessapp.crash.CrashLog
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.HydrationRepository
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.TemplateRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.firstrun.FirstRunStore
import com.obdero.fitnessapp.firstrun.PrefsFirstRunStore
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.hydration.HydrationReminderWorker
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.notifications.FitNotificationChannels
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.notifications.NotificationState
import com.obdero.fitnessapp.notifications.OngoingNotification
import com.obdero.fitnessapp.notifications.StreakRiskScheduler
import com.obdero.fitnessapp.quotes.QuoteRepository
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler
import com.obdero.fitnessapp.service.CardioTrackingService
import com.obdero.fitnessapp.service.RunningSessions
import com.obdero.fitnessapp.service.TrackingDiagnostics
import com.obdero.fitnessapp.share.ShareCardExporter
import com.obdero.fitnessapp.steps.DailyStepsRepository
import com.obdero.fitnessapp.steps.MidnightStepWorker
import com.obdero.fitnessapp.steps.StepCounterService
import com.obdero.fitnessapp.steps.StepNotification
import com.obdero.fitnessapp.steps.StepRefreshWorker
import com.obdero.fitnessapp.sync.RestoreDecision
import com.obdero.fitnessapp.sync.SyncWorker
import com.obdero.fitnessapp.tips.FeatureTipsController
import com.obdero.fitnessapp.whatsnew.PrefsSeenVersionStore
import com.obdero.fitnessapp.whatsnew.WhatsNew
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.osmdroid.config.Configuration

/** Preferences store backing the quote deck. */
private val Context.quoteDataStore: DataStore<Preferences> by preferencesDataStore(name = "quote_deck")

/**
 * App graph root. Holds process-lifetime singletons; everything that belongs to the signed-in
 * account lives in [UserSession], reached via [signedInSession]/[session] after Firebase auth.
 */
class FitnessApplication : Application() {

    /**
     * Read and written only while holding sessionLock.
     */
    private var lastSession: UserSession? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val notifier: FitNotifier by lazy { FitNotifier(this, applicationScope) }

    val notificationState: NotificationState by lazy { NotificationState(this) }

    val settingsRepository: SettingsRepository by lazy { SettingsRepository(this) }

    val authRepository: AuthRepository by lazy {
        // Saved credential state is cleared on every auth sign-out.
        AuthRepository(
            clearCredentialState = { ClearCredentialState(this@FitnessApplication)() },
        )
    }

    // Held outside the per-account session, so it is available while signed out.
    private val sessionRemote: FirestoreSessionRemote by lazy {
        FirestoreSessionRemote(SessionFile.deviceName(), BuildConfig.VERSION_NAME)
    }

    val deviceSessions: DeviceSessionGuard by lazy {
        DeviceSessionGuard(
            remote = sessionRemote,
            local = SessionFile(this),
            phoneId = PhoneId.get(this),
            scope = applicationScope,
            kickFlow = { HandleSignedOutElsewhere(this)(it) },
            inForeground = { IsAppInForeground(this)() },
            log = { message -> if (BuildConfig.DEBUG) Log.d(SESSION_TAG, message) },
            onSeen = { WriteAccountSummaryIfCurrent(this)(it) },
        )
    }

    val quoteRepository: QuoteRepository by lazy {
        QuoteRepository(
            store = quoteDataStore,
            useAnimeQuotes = true,
            readAsset = { name ->
                runCatching {
                    // A missing or unreadable asset gives null instead of throwing.
                    assets.open(name).bufferedReader().use { it.readText() }
                }.getOrNull()
            },
        )
    }

    // Serializes session swaps.
    private val sessionLock = Any()

    // First-run onboarding state.
    val firstRun: FirstRunStore by lazy { PrefsFirstRunStore(this) }

    val featureTips: FeatureTipsController by lazy { FeatureTipsController(firstRun) }

    // "What's new": a release bundle shown once per version. A fresh install (first install time
    // equal to last update time) is flagged so the bundle is skipped on the very first run.
    val whatsNew: WhatsNew by lazy {
        // A fresh install has equal first-install and last-update times.
        val info = packageManager.getPackageInfo(packageName, 0)
        WhatsNew(
            store = PrefsSeenVersionStore(this),
            currentVersionCode = BuildConfig.VERSION_CODE,
            freshInstall = info.firstInstallTime == info.lastUpdateTime,
        )
    }

    /**
     * Holds sessionLock for the whole check-and-swap, so two callers never both create a session
     * for the same uid.
     */
    fun signedInSession(): UserSession? = synchronized(sessionLock) {
        val uid = authRepository.currentUser?.uid
        val cached = lastSession
        when {
            // Signed out: stop whatever session is left over.
            uid == null -> { cached?.stop(); null }
            // A cached session is reused only for the same uid and only while not stopped;
            // anything else gets a fresh UserSession.
            cached != null && cached.uid == uid && !cached.stopped -> cached
            else -> {
                cached?.stop()
                // Remove the local data of accounts that signed out before opening the new one.
                deleteSignedOutAccounts(keeping = null)
                // An account that signed out and later signs back in is also in the pending list,
                // so keeping = null deletes its old local database before this new session opens
                // it.
                UserSession(this, uid).also { lastSession = it; it.start() }
            }
        }
    }

    /**
     * After sign-out this falls back to the stopped last session, so the per-account getters below
     * keep working; it throws only if no account has signed in during this process.
     */
    val session: UserSession
        get() = signedInSession()
            ?: synchronized(sessionLock) { lastSession }
            ?: error("No account has signed in yet")

    // Per-account repositories, reached through the current session.
    val achievementRepository: AchievementRepository get() = session.achievementRepository
    val proximityNudger: ProximityNudger get() = session.proximityNudger
    val dailyGoalChecker: DailyGoalChecker get() = session.dailyGoalChecker
    val goalRepository: GoalRepository get() = session.goalRepository
    val repository: WorkoutRepository get() = session.repository
    val cardioRepository: CardioRepository get() = session.cardioRepository
    val userProfileRepository: UserProfileRepository get() = session.userProfileRepository
    val hydrationRepository: HydrationRepository get() = session.hydrationRepository
    val waterGoalRepository: WaterGoalRepository get() = session.waterGoalRepository
    val dailyStepsRepository: DailyStepsRepository get() = session.dailyStepsRepository
    val templateRepository: TemplateRepository get() = session.templateRepository
    val exerciseRepository: ExerciseRepository get() = session.exerciseRepository

    /**
     * Signs the current account out: running sessions are stopped and saved first, then the
     * account is left.
     */
    suspend fun signOut() {
        val session = signedInSession() ?: return
        // Runs before leave(), while the account is still signed in, so the saved session belongs
        // to it.
        RunningSessions.stopAndSave(this)
        leave(session)
    }

    /**
     * After a successful sign-in: claim the device session for the account and, when there is
     * nothing to restore, record that so the restore screen is not shown.
     */
    suspend fun afterSignIn(isNewUser: Boolean) {
        val uid = authRepository.currentUser?.uid ?: return
        clearSignedOutNotice()
        deviceSessions.startNewSession(uid)
        // Only a session whose uid matches the one just signed in is used; otherwise there is
        // nothing more to do.
        val sync = signedInSession()?.takeIf { it.uid == uid }?.sync ?: return
        if (!sync.needsRestoreScreen()) return

        // When a restore may be needed the restore screen stays; only a confirmed "nothing to
        // restore" is recorded.
        if (RestoreDecision.needsRestore(isNewUser, HasCloudData(sync)::invoke)) return
        sync.markNothingToRestore()
        if (BuildConfig.DEBUG) Log.d(SESSION_TAG, "restore skipped uid=$uid isNewUser=$isNewUser")
    }

    /**
     * Another phone took this account: save what is running, remember why, and leave it.
     */
    internal suspend fun signedOutElsewhere(by: ActiveSession) {
        // The session is captured before the kick flow, so leave() acts on that account even after
        // auth state changes.
        val session = signedInSession() ?: return
        runKickFlow(
            stopAndSaveSessions = { RunningSessions.stopAndSave(this) },
            uploadPending = { pushEverythingFor(session) },
            announce = { showSignedOutNotice(by) },
            signOut = { leave(session) },
        )
    }

    /**
     * Why this device was signed out, or null when there is nothing to tell. Cleared on the next
     * sign-in.
     */
    fun signedOutNotice(): String? =
        getSharedPreferences(SIGNED_OUT_PREFS, MODE_PRIVATE).getString(KEY_SIGNED_OUT_NOTICE, null)

    /**
     * Clears the whole signed-out prefs file, which holds only the notice.
     */
    private fun clearSignedOutNotice() {
        getSharedPreferences(SIGNED_OUT_PREFS, MODE_PRIVATE).edit().clear().apply()
    }

    /** Whether the app is on screen right now - true between the first Activity's start and the last's stop. */
    internal fun appInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * The auth sign-out comes last, so every step above still runs with the account signed in.
     */
    private suspend fun leave(session: UserSession) {
        deviceSessions.release(session.uid)
        session.sync.stopListening()
        // Cancels every WorkManager job in the app, not only the work tied to this account.
        WorkManager.getInstance(this).cancelAllWork()
        // The account's local database is deleted on the next session swap or launch.
        markForDeletion(session.uid)

        DeviceId.reset(this)
        settingsRepository.resetForNextAccount()
        // Turn the workout reminder off so it does not fire for the account that left.
        WorkoutReminderScheduler.apply(this, enabled = false, hour = 0, minute = 0)

        // Forget which streak warnings were sent.
        getSharedPreferences("notification_state", MODE_PRIVATE)
            .edit().clear().apply()

        // Live listeners were already removed above; this drops the cached account data.
        runCatching { CloudStore.clear() }
            .onFailure { android.util.Log.w(TAG, "Couldn't clear the Firestore cache", it) }

        authRepository.signOut()
    }

    private fun markForDeletion(uid: String) {
        val prefs = getSharedPreferences(ACCOUNT_CLEANUP_PREFS, MODE_PRIVATE)
        val pending = prefs.getStringSet(KEY_DELETE_UIDS, emptySet())!!.toMutableSet()
        // Adding to a set stores a uid only once, and the union builds a new set, so the one
        // getStringSet returned is never modified.
        prefs.edit().putStringSet(KEY_DELETE_UIDS, pending + uid).apply()
    }

    private fun deleteSignedOutAccounts(keeping: String?) {
        val prefs = getSharedPreferences(ACCOUNT_CLEANUP_PREFS, MODE_PRIVATE)
        // The default is non-null, so !! cannot fail here.
        val pending = prefs.getStringSet(KEY_DELETE_UIDS, emptySet())!!
        if (pending.isEmpty()) return

        pending.filter { it != keeping }.forEach { AppDatabase.deleteForUser(this, it) }
        // The whole list is cleared, including a kept account.
        prefs.edit().putStringSet(KEY_DELETE_UIDS, emptySet()).apply()
    }

    override fun onCreate() {
        // Record crashes from this launch onward, before anything else can throw.
        CrashLog.install(this, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // CrashLog is installed before super.onCreate() so a throw during startup is already
        // recorded.
        super.onCreate()
        configureCrashlytics()

        whatsNew.onAppStart()

        // Remove the local data of signed-out accounts, except the one still signed in.
        deleteSignedOutAccounts(keeping = authRepository.currentUser?.uid)
        // Removes the older quote prefs file; the DataStore cache replaces it.
        deleteSharedPreferences("motivational_quotes")  // replaced by the DataStore quote cache
        // Bound the exported share cards so they cannot accumulate.
        applicationScope.launch { ShareCardExporter.deleteOldImages(this@FitnessApplication) }
        // Log why Android last ended the process.
        applicationScope.launch { TrackingDiagnostics.checkExitReasons(this@FitnessApplication) }
        // A new app session shows the next quote of the day.
        applicationScope.launch { advanceQuote() }
        // osmdroid identifies us to the tile servers with this user-agent (the OSM usage policy
        // rejects anonymous traffic) and caches tiles in its own private, clearable directory.
        configureOsmdroid()
        FitNotificationChannels.createAll(this)
        OngoingNotification.createChannels(this)

        // A persistent listener rather than a one-off read: the user can sign in or out at any
        // time after launch, and a one-off would only ever see whatever was signed in at startup.
        applicationScope.launch {
            // distinctUntilChanged lets an unchanged uid through again only after a null in
            // between, so signing A in, out and back in schedules the work twice.
            authRepository.authState
                .map { it?.uid }
                .distinctUntilChanged()
                .collect(SignedInUidCollector(this@FitnessApplication))
        }

        // A synced setting change updates the cloud profile only while an account is signed in.
        settingsRepository.onSyncedSettingChanged = { signedInSession()?.sync?.touchProfile() }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                applicationScope.launch { StepNotification.sync(this@FitnessApplication) }
                authRepository.currentUser?.uid?.let { uid ->
                    deviceSessions.startListening(uid)
                    // Re-assert this device's session on every return to the foreground.
                    applicationScope.launch {
                        deviceSessions.resume(uid)
                        checkDeviceSession(uid)
                    }
                }
                // Cloud sync listens only while the app is in the foreground; onStop stops it.
                applicationScope.launch { StartSyncListening(this@FitnessApplication)() }
            }

            override fun onStop(owner: LifecycleOwner) {
                // The app has gone to the background: stop listening and push pending changes.
                signedInSession()?.sync?.stopListening()
                deviceSessions.stopListening()
                // The background sync is queued only while an account is signed in.
                if (authRepository.currentUser != null) SyncWorker.runNow(this@FitnessApplication)
            }
        })

        // Resume the session presence left behind by a signed-in account.
        authRepository.currentUser?.uid?.let { uid ->
            applicationScope.launch { deviceSessions.resume(uid) }
        }
    }

    private fun configureCrashlytics() {
        // Crash reports are collected from non-debug builds only.
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Collection is enabled only in non-debug builds; any Firebase failure is caught below
            // so startup continues.
            crashlytics.setCrashlyticsCollectionEnabled(!BuildConfig.DEBUG)
            crashlytics.setCustomKey("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            crashlytics.setCustomKey("android_version", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }.onFailure {
            // Firebase may be unavailable; log it and carry on.
            Log.w(TAG, "Crashlytics unavailable", it)
        }
    }

    internal fun scheduleBackgroundWork() {
        // Periodic background sync.
        SyncWorker.schedulePeriodic(this)

        // Hydration reminders, checked every 2 hours.
        scheduleHydrationReminders()

        // Step bookkeeping at midnight and periodic step refreshes, plus streak-risk notices.
        MidnightStepWorker.schedule(this)
        StepRefreshWorker.schedulePeriodic(this)
        StreakRiskScheduler.schedule(this)

        // Re-apply the daily workout reminder from the saved settings.
        applicationScope.launch {
            val s = settingsRepository.current()
            WorkoutReminderScheduler.apply(this@FitnessApplication, s.workoutRemindersEnabled, s.reminderHour, s.reminderMinute)
        }
    }

    /**
     * Deletes the current account and all of its data.
     *
     * The cloud copy is deleted before the local one. If that fails, the local data is still
     * wiped, but the account stays signed in with the cloud delete queued.
     */
    suspend fun deleteMyData(): DeleteOutcome {
        val session = signedInSession() ?: return DeleteOutcome.NOT_SIGNED_IN

        // Discard a cardio session still being tracked for this account.
        if (CardioTrackingService.isTracking) {
            startService(
                Intent(this, CardioTrackingService::class.java)
                    .setAction("com.obdero.fitnessapp.service.action.DISCARD"),
            )
        }
        // Stop step counting so nothing more is written for this account.
        stopService(Intent(this, StepCounterService::class.java))

        // Pending background work belongs to the account being deleted.
        WorkManager.getInstance(this).cancelAllWork()

        // Stop listening before the cloud copy goes.
        session.sync.stopListening()

        // A failed or timed-out friends delete is logged and never blocks the account delete.
        runCatching { withTimeout(DELETE_TIMEOUT_MS) { DeleteFriendsData(session)() } }
            .onFailure { Log.w(TAG, "Couldn't delete the friends data", it) }
        // The friend-visible snapshot must not linger after the account is deleted.
        session.friendPublisher.forget()

        // A timeout after DELETE_TIMEOUT_MS (60 s) also counts as a failure here, and takes the
        // LOCAL_ONLY path.
        val deleted = runCatching {
            withTimeout(DELETE_TIMEOUT_MS) { DeleteCloudCopy(session)() }
        }.onFailure {
            // A failed cloud copy is not a reason to leave the user's data on this device.
            Log.w(TAG, "Couldn't delete the cloud copy", it)
        }.isSuccess

        // The local wipe runs whether or not the cloud delete succeeded.
        LocalWipe.wipe(this, session)
        DeviceId.forgetPast(this)

        // Drop the cached cloud data as well.
        runCatching { CloudStore.clear() }
            .onFailure { Log.w(TAG, "Couldn't clear the Firestore cache", it) }

        // Only delete the sign-in once the cloud copy is gone.
        if (deleted) {
            // Work is rescheduled first because the next call can return NEEDS_REAUTH and keep the
            // account signed in.
            scheduleBackgroundWork()
            return deleteAuthUserAndLeave(session)
        }

        // The cloud copy is still there, so the sign-in is kept. Queue the cloud delete and stay
        // signed in.
        session.sync.markCloudDeletePending()
        scheduleBackgroundWork()
        StepNotification.sync(this)
        // The cloud delete stays queued and the account stays signed in.
        return DeleteOutcome.LOCAL_ONLY
    }

    /** Finishes deleting the sign-in, e.g. after a re-authentication. */
    suspend fun finishAccountDelete(): DeleteOutcome {
        return deleteAuthUserAndLeave(signedInSession() ?: return DeleteOutcome.NOT_SIGNED_IN)
    }

    // Also deletes this account's device session docs in the cloud.
    private suspend fun deleteAuthUserAndLeave(session: UserSession): DeleteOutcome {
        deviceSessions.forget()
        runCatching { withTimeout(DELETE_TIMEOUT_MS) { sessionRemote.deleteAll(session.uid) } }
            .onFailure { Log.w(TAG, "Couldn't delete the device session docs", it) }
        try {
            authRepository.deleteUser()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // On this path the device-session docs were already forgotten and deleted above, yet
            // leave() is not called and the account stays signed in.
            if (AuthError.from(e) == AuthError.RecentLoginRequired) {
                // The user has to sign in again before the sign-in can be deleted; stay signed in.
                return DeleteOutcome.NEEDS_REAUTH
            }
            // Any other failure is logged and the device still leaves the account.
            Log.w(TAG, "Couldn't delete the sign-in: ${e::class.simpleName}")
        }
        // Reached after a successful delete or any failure other than re-auth.
        leave(session)
        return DeleteOutcome.DELETED
    }

    /**
     * One-time migration for the water-rule streak: today's streak day is revoked if it does not
     * qualify (see [DailyGoalChecker.revokeTodayIfNotQualifying]). A flag makes it run only once.
     */
    internal suspend fun revokeOldRuleStreakDayOnce(dailyGoalChecker: DailyGoalChecker) {
        // The flag is written only after the revoke returns, so a throwing revoke is retried on
        // the next call.
        val prefs = getSharedPreferences("migrations", MODE_PRIVATE)
        if (prefs.getBoolean(KEY_WATER_RULE_MIGRATED, false)) return
        dailyGoalChecker.revokeTodayIfNotQualifying()
        prefs.edit().putBoolean(KEY_WATER_RULE_MIGRATED, true).apply()
    }

    private fun scheduleHydrationReminders() {
        // Runs every 2 hours; with KEEP an already-enqueued request is left as is, so a changed
        // period only takes effect after that work is cancelled.
        val request = PeriodicWorkRequestBuilder<HydrationReminderWorker>(2, TimeUnit.HOURS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "hydration_reminder_work",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private fun configureOsmdroid() {
        val osmConfig = Configuration.getInstance()
        // Loading saved values first lets the user-agent and paths set below replace whatever was
        // stored.
        osmConfig.load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        osmConfig.userAgentValue = BuildConfig.APPLICATION_ID
        // Under cacheDir, Android may clear the tiles when storage runs low.
        val base = File(cacheDir, "osmdroid").apply { mkdirs() }
        osmConfig.osmdroidBasePath = base
        osmConfig.osmdroidTileCache = File(osmConfig.osmdroidBasePath, "tiles").apply { mkdirs() }
    }

    private companion object {
        const val TAG = "FitnessApplication"
        const val SESSION_TAG = "DeviceSession"
        const val ACCOUNT_CLEANUP_PREFS = "account_cleanup"
        const val KEY_DELETE_UIDS = "delete_uids"
        const val SIGNED_OUT_PREFS = "signed_out_notice"
        const val KEY_SIGNED_OUT_NOTICE = "message"
        const val KEY_WATER_RULE_MIGRATED = "water_rule_streak_migrated"
        private const val DELETE_TIMEOUT_MS = 60_000L
    }

    /** Result of an account deletion. */
    enum class DeleteOutcome { DELETED, LOCAL_ONLY, NEEDS_REAUTH, NOT_SIGNED_IN }
}
