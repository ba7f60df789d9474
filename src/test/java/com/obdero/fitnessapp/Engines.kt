package com.obdero.fitnessapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.achievement.AchievementEvaluator
import com.obdero.fitnessapp.achievement.ProximityNudger
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDefinitions
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.notifications.NotificationState
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.xp.XpAwarder
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One account's engines on a real per-account database, joined as UserSession joins them. */
class Engines(uid: String, ready: suspend () -> Boolean = { true }) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val db = AppDatabase.forUser(context, uid)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val notifier = FitNotifier(context, scope)
    private val notificationState = NotificationState(context)
    val achievements = AchievementRepository(db.achievementDao())
    private val nudger = ProximityNudger(
        db.workoutDao(), db.cardioDao(), db.dailyStreakDao(), achievements, notifier, notificationState, scope,
    )
    val evaluator = AchievementEvaluator(db.workoutDao(), db.cardioDao(), achievements, notifier, nudger, ready)
    val totals = ActivityTotalsRepository(
        db.cardioDao(), db.workoutDao(), db.dailyStepsDao(), db.userProfileDao(), db.stepBucketDao(),
    )
    val checker = DailyGoalChecker(
        db.workoutDao(), db.cardioDao(), db.dailyGoalDao(), db.dailyStreakDao(), evaluator,
        db.waterIntakeDao(), db.userProfileDao(), notifier, notificationState, totals, db.streakDayDao(), ready,
    )
    val workouts = WorkoutRepository(db.workoutDao(), evaluator, checker)
    val xp = XpAwarder(
        db.xpDao(), db.dailyGoalDao(), db.cardioDao(), db.workoutDao(), db.achievementDao(), db.syncDao(),
        totals, checker,
    )

    /** What the app does on the first start of an account: the catalog and the fixed goals. */
    suspend fun prepopulate() {
        achievements.prepopulateIfNeeded()
        db.dailyGoalDao().insertAll(GoalDefinitions.fixedGoals)
    }

    suspend fun steps(day: LocalDate, steps: Long) =
        db.dailyStepsDao().upsert(DailyStepsEntity(day, steps, baseline = 0, lastRaw = steps, carriedSteps = 0, lastReadingAt = 0))

    fun noon(day: LocalDate): Long = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
