/*
 * Starts the real application and MainActivity under Robolectric and gives tests ready-made
 * account states: a signed-in account with a profile, or a bare session with its catalogs filled.
 * Other helpers move the default time zone, write daily step totals and give the phone a
 * step-counter sensor. Two helpers pump work until it is done: runWorker runs one WorkManager job
 * and until polls any condition, and both idle the main looper between real sleeps so results from
 * background threads are delivered. Tests usually set up an account first, then launch, then wait
 * with until or runWorker.
 */
package com.obdero.fitnessapp

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.steps.StepCounterService
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor

/** The app that the manifest names, as Robolectric (with [AppRunner]) created it. */
val app: FitnessApplication get() = ApplicationProvider.getApplicationContext()

/** Opens MainActivity as the launcher (or a notification's [intent]) does. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * A returning account, as it is on a phone where it has been used: signed in with Google, its
 * data restored, a profile set up.
 */
fun signedInWithProfile(account: String, name: String = "Ada Lovelace"): UserSession = runBlocking {
    // Signs in before app.session is read, so the session used below belongs to this account.
    app.authRepository.signInWithGoogleIdToken(account)
    val session = app.session
    // Its catalogs were filled on an earlier start: once it is restored, the goal checks never see them empty.
    session.achievementRepository.prepopulateIfNeeded()
    session.goalRepository.prepopulateIfNeeded()
    // Marks the first sync as having nothing to download, so work that waits for the restore can
    // go ahead.
    session.sync.markNothingToRestore()
    // Every account gets the same username, height and weight; only the full name changes.
    session.db.userProfileDao().upsert(UserProfile(fullName = name, username = "ada", heightCm = 170.0, weightKg = 60.0))
    session
}

/** Draws the activity's window into a PNG. */
fun screenshot(activity: MainActivity, file: File) {
    val root = activity.window.decorView
    // The bitmap takes the decor view's laid-out size, so the activity must already be set up and
    // measured; a zero width or height makes createBitmap throw.
    val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(shot))
    // Creates target/ or any other parent folder the first time a picture is written there.
    file.parentFile?.mkdirs()
    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Puts the phone's clock zone where the local time is now [hour]:[minute] (to the minute; the app
 * reads the hour through Calendar and the day through LocalDate).
 */
fun localTimeIs(hour: Int, minute: Int) {
    // Waits while the UTC seconds are 50 or more, which leaves at least ten seconds before the
    // minute read below can roll over.
    while (LocalTime.now(ZoneOffset.UTC).second >= 50) Thread.sleep(500)
    val utc = LocalTime.now(ZoneOffset.UTC)
    // This is the offset in minutes, folded into the range -720 to 719. For example, at UTC 22:30
    // with a wanted time of 08:00: 480 - 1350 + 720 = -150, floorMod gives 1290, and subtracting
    // 720 gives 570, that is +09:30.
    val offset = Math.floorMod(hour * 60 + minute - utc.hour * 60 - utc.minute + 720, 1440) - 720
    val sign = if (offset < 0) "-" else "+"
    // Builds a custom zone id such as GMT+09:30. The new default applies to the whole JVM, and
    // ZoneId.systemDefault follows it too.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(sign, Math.abs(offset) / 60, Math.abs(offset) % 60)))
}

/** Runs [worker] once through the app's WorkManager and waits until it has finished. */
fun runWorker(worker: Class<out ListenableWorker>): WorkInfo {
    val request = OneTimeWorkRequest.Builder(worker).build()
    val work = WorkManager.getInstance(app)
    // Waits until the enqueue has been accepted before polling the job's state.
    work.enqueue(request).result.get()
    // Polls up to 200 times, 100 ms apart, about 20 seconds in all. Each round idles the main
    // looper so that callbacks posted there run.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        val info = work.getWorkInfoById(request.id).get()!!
        // Succeeded, failed and cancelled all count as finished; the caller reads which one it got
        // from the returned WorkInfo.
        if (info.state.isFinished) return info
        Thread.sleep(100)
    }
    error("$worker did not finish")
}

/** The notifications posted on [channel]. */
fun posted(channel: String) =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

/**
 * One account's UserSession on this phone, not started: its engines joined as the app joins them,
 * with the catalogs the start fills in; [restored] as after its first sync (the engines wait until then).
 */
fun accountSession(uid: String, restored: Boolean = true): UserSession = runBlocking {
    // The session is built directly, without signing in and without being started, so the test
    // decides when its engines run.
    UserSession(app, uid).apply {
        // With restored false the sync gate stays shut, which lets a test show that engines hold
        // back until the first restore.
        if (restored) sync.markNothingToRestore()
        achievementRepository.prepopulateIfNeeded()
        goalRepository.prepopulateIfNeeded()
    }
}

/**
 * Writes a day's total straight into the daily steps table, with a zero baseline and no carried
 * steps, and with the last raw reading equal to the total.
 */
suspend fun UserSession.steps(day: LocalDate, steps: Long) =
    db.dailyStepsDao().upsert(DailyStepsEntity(day, steps, baseline = 0, lastRaw = steps, carriedSteps = 0, lastReadingAt = 0))

/**
 * Gives the epoch milliseconds of noon on the given day in the current default zone, so the result
 * follows any zone that localTimeIs has set.
 */
fun noon(day: LocalDate): Long = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Runs the main looper's work until [done], for work the app does on other threads too. With a
 * [tick], the phone's clock moves on by it between checks, for work timed on the main thread.
 */
fun until(what: String, tick: Duration = Duration.ZERO, done: () -> Boolean) {
    // Runs up to 300 rounds about 100 ms apart, roughly 30 seconds plus the time spent idling,
    // then fails with the description.
    repeat(300) {
        // Runs whatever is due on the main looper before each check, so results handed back from
        // other threads are seen.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
        // Advances the looper's clock by tick and runs any delayed main-thread tasks that come
        // due; with Duration.ZERO this only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(tick)
    }
    error("never: $what")
}

/** The phone has a step counter (returned) and the app may read it and notify. */
fun phoneWithAStepCounter(): Sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also {
    // Registers the sensor with the shadow SensorManager, so the app's lookup of a step counter
    // finds it.
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
    // Grants both runtime permissions up front, so the app is neither refused nor made to ask.
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
}

/** Starts the step service the app asked Android to start when it came to the front. */
fun startStepService() {
    // Takes intents off Robolectric's queue of started services, dropping the others, until it
    // reaches StepCounterService's. The queue yields null when empty, which ends the sequence, and
    // first then throws.
    val intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == StepCounterService::class.java.name }
    // Creates the service and delivers onStartCommand with flags 0 and start id 1.
    Robolectric.buildService(StepCounterService::class.java, intent).create().startCommand(0, 1)
}
