package com.obdero.fitnessapp.steps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.obdero.fitnessapp.data.DailyStepsDao
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.StepBucketDao

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/** Maps the persisted row to the pure calculator's state. */
fun DailyStepsEntity.toState() = DailyStepState(
    date = date,
    baseline = baseline,
    lastRaw = lastRaw,
    carriedSteps = carriedSteps,
    todaySteps = steps,
    lastReadingAtMillis = lastReadingAt,
    bootCount = bootCount,
    lastEventNanos = lastEventNanos,
)

/** Maps the calculator's resolved state back to the persisted row. */
fun DailyStepState.toEntity() = DailyStepsEntity(
    date = date,
    steps = todaySteps,
    baseline = baseline,
    lastRaw = lastRaw,
    carriedSteps = carriedSteps,
    lastReadingAt = lastReadingAtMillis,
    bootCount = bootCount,
    lastEventNanos = lastEventNanos,
)

class DailyStepsRepository(
    context: Context,
    private val dao: DailyStepsDao,
    private val bucketDao: StepBucketDao,
) {
    private val appContext = context.applicationContext

    private val sensorManager: SensorManager =
        appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // The step detector is only a fallback for devices without a step counter.
    private val counterSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    /**
     * The detector is requested only when there is no counter, so the two are never both set.
     */
    private val detectorSensor: Sensor? =
        if (counterSensor == null) sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) else null
    private val stepSensor: Sensor? = counterSensor ?: detectorSensor

    /**
     * With SupervisorJob, a failing child leaves the scope and its other children running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val recorder = StepRecorder(
        RoomStepStore(), counter = counterSensor != null, onIgnored = ::logIgnored,
    )

    /** Shared sensor listener, kept alive by collectors of [todaySteps]. */
    private val listener = SharedStepListener(scope, sensorReadings(), ::onReading)

    private val watchPrefs =
        appContext.getSharedPreferences(WATCH_PREFS, Context.MODE_PRIVATE)
    private val watch = MutableStateFlow(
        StepSensorWatch(watchPrefs.getLong(KEY_LISTENING_SINCE, 0L).takeIf { it > 0L }),
    )

    init {
        // Drop the prefs file of the old baseline store; nothing reads it any more.
        appContext.deleteSharedPreferences(LEGACY_PREFS)
    }

    /** Constant within a boot session, null when the setting is missing. */
    private val bootCount: Int? by lazy {
        // A missing setting yields -1, which becomes null.
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
            .takeIf { it >= 0 }
    }

    fun status(): StepTrackingStatus = when {
        stepSensor == null -> StepTrackingStatus.NO_SENSOR
        !hasPermission() -> StepTrackingStatus.NEEDS_PERMISSION
        else -> StepTrackingStatus.ACTIVE
    }

    /**
     * Before API 29, step sensors need no runtime permission.
     */
    private fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACTIVITY_RECOGNITION,
            ) == PackageManager.PERMISSION_GRANTED

    /** The current day, re-checked every minute while collected. */
    private fun days(): Flow<LocalDate> =
        minutes().map { StepDates.of(it) }.distinctUntilChanged()

    /** The wall clock, once a minute. */
    private fun minutes(): Flow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000L)
        }
    }

    /** The stored total for [date], 0 when there is no row. */
    private fun stepsStoredOn(date: LocalDate): Flow<Int> =
        dao.observeSteps(date).map { (it ?: 0L).toInt() }

    /** Today's stored total; while collected it also keeps the step sensor listening when
     *  tracking is active. */
    val todaySteps: Flow<Int> = channelFlow {
        // Status is checked only when collection starts. A permission granted later takes effect
        // only after collecting again.
        if (status() == StepTrackingStatus.ACTIVE) {
            // This collector keeps the shared listener alive and is cancelled when the channelFlow
            // ends.
            launch { listener.latest.collect {} }
        }
        // Values always come from the database, which the listener writes to, never straight from
        // the sensor.
        storedTodaySteps().collect { send(it) }
    }

    /** Live figure for today, stored figure for any other day. */
    fun stepsOn(date: LocalDate): Flow<Int> =
        if (date == LocalDate.now()) todaySteps else stepsStoredOn(date)

    /** The stored total for today, following the day change. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun storedTodaySteps(): Flow<Int> =
        days().transformLatest { emitAll(stepsStoredOn(it)) }.distinctUntilChanged()

    /** Stored totals for the days from [from] to [to]. */
    fun history(from: LocalDate, to: LocalDate): Flow<List<DailySteps>> =
        dao.observeRange(from, to).map { rows ->
            rows.map { DailySteps(it.date, it.steps.toInt()) }
        }

    /** Today's stored total, read once. */
    suspend fun todayStepsNow(): Int = withContext(Dispatchers.IO) {
        (dao.stepsOn(LocalDate.now()) ?: 0L).toInt()
    }

    /**
     * Records one fresh counter reading unless the listener is already running. False when
     * tracking is inactive, there is no counter, or no reading arrived in time.
     */
    suspend fun refresh(): Boolean {
        // Devices with only a detector always get false here.
        if (status() != StepTrackingStatus.ACTIVE || counterSensor == null) return false
        // A running listener already records every reading, so a second registration is skipped.
        if (listener.isRunning.value) return true

        // Marks the start of listening before the wait, so the watch covers this one-off read as
        // well.
        onListening()
        // True means a reading arrived, even if recording it failed.
        return readOnce()?.also { onReading(it) } != null
    }

    /** True when tracking is active but the sensor has gone silent. */
    val notReporting: Flow<Boolean> = combine(watch, minutes()) { state, now ->
        status() == StepTrackingStatus.ACTIVE && state.isSilent(now)
    }.distinctUntilChanged()

    /** Records a reading and notes that the sensor reported. */
    private suspend fun onReading(reading: StepReading) {
        try {
            withContext(Dispatchers.IO) { recorder.record(reading) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed write drops this reading only; the listener keeps running.
            Log.e(TAG, "Couldn't record a step reading", e)
        }
        // This runs even after a failed write, because the sensor did report.
        updateWatch(watch.value.onReading(reading))
    }

    private fun onListening() = updateWatch(watch.value.onListening(System.currentTimeMillis()))

    private fun updateWatch(next: StepSensorWatch) {
        // Readings that leave the watch unchanged cause no prefs write.
        if (next == watch.value) return
        watch.value = next
        watchPrefs.edit().putLong(KEY_LISTENING_SINCE, next.listeningSince ?: 0L).apply()
    }

    private fun logIgnored(
        reason: DailyStepCalculator.Ignored,
        reading: StepReading,
        state: DailyStepState,
    ) {
        // An unchanging counter reaches in here on every check and is one fact, not many.
        if (reading.value == state.lastRaw) return

        Log.w(
            TAG,
            "Ignored step reading ${reading.value} ($reason): saved ${state.lastRaw}, " +
                "event ${reading.eventNanos} vs ${state.lastEventNanos}, " +
                "boot ${reading.bootCount}",
        )
    }

    /**
     * SensorEvent.timestamp is nanoseconds of elapsed realtime, not a wall clock, so the event's
     * day is found from how old the event is relative to now. The day is null when the timestamp
     * is unusable.
     */
    private fun toReading(event: android.hardware.SensorEvent): StepReading {
        // Event timestamps share the elapsedRealtimeNanos clock, so the difference is the event's
        // age. For example, with the wall clock at 00:00:30 and an event 90 000 ms old, the event
        // falls at 23:58:00 on the previous day.
        val ageMs = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000L
        // A non-positive timestamp or an event that seems to lie in the future has no trustworthy
        // day, so the day stays null.
        val eventDay = if (event.timestamp > 0L && ageMs >= 0L) {
            StepDates.of(System.currentTimeMillis() - ageMs)
        } else {
            null
        }
        return StepReading(
            value = event.values[0].toLong(),
            eventNanos = event.timestamp,
            bootCount = bootCount,
            eventDay = eventDay,
        )
    }

    /** Raw readings while collected; the listener is unregistered when collection ends. */
    private fun sensorReadings(): Flow<StepReading> = callbackFlow {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: android.hardware.SensorEvent) {
                // trySend never blocks the sensor thread. When the buffer is full, the reading is
                // dropped.
                trySend(toReading(event))
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        sensorManager.registerListener(listener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        onListening()
        awaitClose { sensorManager.unregisterListener(listener) }
    }

    /** A single counter reading, or null if none arrives in time. */
    private suspend fun readOnce(timeoutMs: Long = 15_000L): StepReading? =
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: android.hardware.SensorEvent) {
                        // Only the first event is wanted. A later event may still arrive before
                        // unregistering takes effect, or after the timeout has cancelled the wait,
                        // and resuming twice would throw.
                        sensorManager.unregisterListener(this)
                        if (continuation.isActive) continuation.resume(toReading(event))
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                sensorManager.registerListener(
                    listener,
                    counterSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                )
                // This runs on timeout when no event came, so the listener is never left
                // registered.
                continuation.invokeOnCancellation {
                    sensorManager.unregisterListener(listener)
                }
            }
        }

    private inner class RoomStepStore : DailyStepStore {
        override suspend fun latest(): DailyStepState? = dao.latest()?.toState()

        override suspend fun save(
            stored: DailyStepState?,
            result: DailyStepCalculator.Result,
            savedAtMillis: Long,
        ) {
            // The finished day is written before the new day's state.
            result.finishedDay?.let { dao.upsert(it.toEntity()) }
            dao.upsert(result.state.toEntity())

            // Old walking buckets are pruned only after the finished day has been stored.
            DailyStepCalculator.bucketAdd(stored, result, savedAtMillis)?.let {
                bucketDao.add(it.endMinute, it.date, it.minutes, it.steps)
            }
            if (result.finishedDay != null) {
                // Pruning waits until the finished day is written, so its buckets go only once its
                // total is stored.
                bucketDao.pruneWalkingBefore(result.state.date)
            }
        }
    }

    private companion object {
        const val TAG = "DailySteps"
        const val LEGACY_PREFS = "daily_step_baseline"
        const val WATCH_PREFS = "step_sensor_watch"
        const val KEY_LISTENING_SINCE = "listening_since"
    }
}
