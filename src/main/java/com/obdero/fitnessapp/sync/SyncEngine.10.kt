/*
 * Derives a single sync status for the UI from four flows, pushes pending data under a shared lock
 * with a timeout, and handles app self-update. pushAll records a last-synced timestamp and clears
 * the stored error only after the locked push completes. installApkUpdate copies a downloaded APK
 * into the cache, checks its package and version against the running app, then opens the system
 * installer. It returns null on success or a user-facing message.
 */
package com.obdero.fitnessapp.sync

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.firebase.firestore.SetOptions
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import java.io.File

class SyncEngine {
    private val dao: SyncDao = LocalDb.get().syncDao()

    internal fun uid(): String? = CloudStore.currentUid


    // ------------------------------------------------------------------ status / UI

    val state = combine(
        CloudStore.signedIn, NetworkMonitor.state, SyncWorker.pendingCount, initializationComplete
    ) { signedIn, network, pending, ready ->
        when {
            // Order decides priority: signed-out beats offline, which beats pending. For example,
            // signed in, online, zero pending but not ready still gives PENDING. Until the first
            // combined value arrives, the state reads SIGNED_OUT.
            !signedIn -> SyncState.SIGNED_OUT
            network == NetworkState.OFFLINE -> SyncState.OFFLINE
            pending > 0 -> SyncState.PENDING
            !ready -> SyncState.PENDING
            else -> SyncState.SYNCED
        }
    }.stateIn(appScope, SharingStarted.Eagerly, SyncState.SIGNED_OUT)

    /**
     * Emits null while no lastSyncedAt entry has been stored yet.
     */
    val lastSyncedAt = dao.observeState("lastSyncedAt").map { it?.lastSyncedAt }


    // ------------------------------------------------------------------ push

    suspend fun pushAll(forceSteps: Boolean = false) {
        // The 120-second limit covers both waiting for pushMutex and the push itself. A timeout
        // throws, so the timestamp and error reset below are skipped.
        withTimeout(120_000) {
            pushMutex.withLock { pushLocked(forceSteps) }
        }
        dao.setState(SyncStateEntry("lastSyncedAt", System.currentTimeMillis()))
        setLastSyncError(null)
    }

    fun scheduleSteps() = ensureBackgroundWork()

    // ------------------------------------------------------------------ app update

    /** Reports the running [code] as this device's last update; call early at app start. */
    private fun recordInstalledUpdate(code: Int) {
        // Non-positive codes are ignored, and nothing is written without a signed-in user.
        if (code <= 0) return
        appScope.launch {
            if (uid() == null) return@launch
            val c = CloudStore.firestore.collection("leaderboard").document(uid()!!)
            // Merge keeps the document's other fields. Failures are swallowed, and writeHealth is
            // only set on success.
            runCatching { c.set(mapOf("lastUpdateCode" to code), SetOptions.merge()).await() }
                .onSuccess { writeHealth.set(true) }
        }
    }

    fun installApkUpdate(apkUri: Uri, currentCode: Int): String? {
        // A fixed file name means each attempt overwrites the previous download.
        val filesDir = File(appContext.cacheDir, "updates").apply { mkdirs() }
        val file = File(filesDir, "update.apk")
        return runCatching {
            var downloadedBytes = 0L
            val verification = ApkPackageVerifier.verifyIsNewPackage(
                downloadedCode = SyncWorker.read {
                    val context = appContext
                    val source = context.contentResolver.openInputStream(apkUri)
                        ?: throw java.io.IOException("downloaded update cannot be opened")
                    source.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloadedBytes += read
                                // The check runs before the chunk is written, so the file on disk
                                // never holds more than MAX_APK_BYTES.
                                if (downloadedBytes > UpdatePolicy.MAX_APK_BYTES) {
                                    throw java.io.IOException("downloaded update exceeds size limit")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Reads the package name and version code from the copied file rather than
                    // trusting the source URI.
                    val archive = context.packageManager.getPackageArchiveInfo(file.path, 0)
                        ?: throw java.io.IOException("downloaded update is not an APK")
                    PackageArchiveVersion(archive.packageName, archive.longVersionCode)
                },
                installedPackage = appContext.packageName,
                installedCode = currentCode.toLong(),
            )
            if (!verification.isSuccess) {
                file.delete()
                // This return leaves installApkUpdate directly, bypassing getOrElse.
                return "downloaded update cannot replace the installed app"
            }
            file.setReadable(true, false)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file),
                    "application/vnd.android.package-archive"
                )
                // NEW_TASK is needed because the activity is started from a non-activity context.
                // The URI grant lets the installer read the FileProvider URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            appContext.startActivity(intent)
            // Null signals success to the caller.
            null
        }.getOrElse {
            // Any exception, including the size limit or a missing installer activity, removes the
            // partial file and becomes a message.
            file.delete()
            "Could not open install screen: ${UserFacingError.of(it)}"
        }
    }

}
