/*
 * Runs the account's background sync under WorkManager. doWork resolves the signed-in session,
 * checks the device session, syncs without forcing steps and then runs maintenance, in that order.
 * A SignedOutElsewhere from any of those steps ends the run as a success. The companion enqueues
 * this same worker three ways: as an immediate one-off, a delayed one-off and a periodic job. Each
 * uses its own unique name, so repeated requests of one kind collapse into one while the kinds
 * stay independent.
 */
package com.obdero.fitnessapp.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.account.SignedOutElsewhere
import com.obdero.fitnessapp.checkDeviceSession
import com.obdero.fitnessapp.runSyncMaintenance
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Background sync of the signed-in account: checks that this phone still holds the account,
 * runs one sync pass, then the one-off data repairs. With nobody signed in there is nothing to do.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Reports success rather than retry with nobody signed in, so WorkManager does not keep
        // rescheduling a run that has nothing to do.
        val session = (applicationContext as FitnessApplication).signedInSession() ?: return Result.success()
        return try {
            session.checkDeviceSession()
            session.sync.sync(forceSteps = false)
            session.runSyncMaintenance()
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch, so a stopped worker ends as cancelled instead
            // of being logged and queued for retry.
            throw e
        } catch (e: SignedOutElsewhere) {
            // The kick flow has saved, uploaded and signed this phone out; nothing is left to sync.
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "Background sync failed", e)
            // Any other exception is logged and retried under WorkManager's backoff policy.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "SyncWorker"
        private const val NOW_WORK_NAME = "sync_now"
        private const val SOON_WORK_NAME = "sync_soon"
        private const val PERIODIC_WORK_NAME = "sync_periodic"

        /** Step days go up at most every 14 minutes, so a step-triggered sync waits that long. */
        private const val SOON_DELAY_MINUTES = 15L

        /**
         * Shared by every request, so no run starts while the phone is offline.
         */
        private val online = Constraints(requiredNetworkType = NetworkType.CONNECTED)

        /** One sync as soon as the phone is online; a request already waiting absorbs this one. */
        fun runNow(context: Context) {
            // KEEP drops the new request while a sync_now request is still enqueued or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(online).build(),
            )
        }

        /** One sync a little later; repeated calls before it runs leave the first request in place. */
        fun scheduleSoon(context: Context) {
            // With KEEP, the first call fixes the run time: step updates at 10:00 and 10:05 give
            // one run at 10:15.
            WorkManager.getInstance(context).enqueueUniqueWork(
                SOON_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<SyncWorker>()
                    .setConstraints(online)
                    .setInitialDelay(SOON_DELAY_MINUTES, TimeUnit.MINUTES)
                    .build(),
            )
        }

        /** A sync every 15 minutes while online; KEEP leaves an enqueued cycle untouched. */
        fun schedulePeriodic(context: Context) {
            // Fifteen minutes is WorkManager's minimum repeat interval. A second call keeps the
            // existing schedule rather than restarting its cycle.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(online).build(),
            )
        }
    }
}
