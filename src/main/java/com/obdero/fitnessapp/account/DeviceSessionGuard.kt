package com.obdero.fitnessapp.account

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class DeviceSessionGuard(
    private val remote: SessionRemote,
    private val local: LocalSessionStore,
    private val phoneId: String,
    private val scope: CoroutineScope,
    private val kickFlow: suspend (ActiveSession) -> Unit,
    private val inForeground: () -> Boolean = { true },
    private val log: (String) -> Unit = {},
    private val onSeen: suspend (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newSessionId: () -> String = { UUID.randomUUID().toString() },
) {
  /** Shared kick job, deduplicated by the session id that was kicked. */
  private var kick: Deferred<Unit>? = null
  private var kickedSessionId: String? = null
  @Volatile
  private var unsubscribe: (() -> Unit)? = null
  /** Serializes [claim] and the local reset in [reclaim]. */
  private val claimLock = Mutex()

  /**
   * Sign-in or sign-up: mints a fresh local session id and claims it remotely.
   * Returns whether the claim was confirmed.
   */
  suspend fun startNewSession(uid: String): Boolean {
    // Stops the old subscription before the local session is replaced.
    stopListening()
    val mine = LocalSession(uid, newSessionId(), claimed = false)
    local.write(mine)
    return try {
      // `claim()` re-reads local state, so it must run after `local.write(mine)`.
      val claimed = withTimeout(CLAIM_TIMEOUT_MS) { claim(uid) }
      // Record the sign-in as seen once the claim is confirmed; failures are ignored.
      if (claimed) runCatching { withTimeout(CLAIM_TIMEOUT_MS) { onSeen(uid) } }
      claimed
    } catch (e: Exception) {
      log("claim uid=$uid failed: ${e::class.simpleName}")
      false
    }
  }

  /**
   * Restores the local session for [uid]: adopts a session without an owner,
   * keeps a matching one, and otherwise starts a new unclaimed session.
   */
  fun resume(uid: String) {
    val existing = local.read()
    when {
      existing != null && existing.uid == null -> local.write(existing.copy(uid = uid))
      // A matching session with a blank id falls through to a fresh session.
      existing != null && existing.uid == uid && existing.sessionId.isNotBlank() -> Unit
      else -> local.write(LocalSession(uid, newSessionId(), claimed = false))
    }
  }

  /**
   * Verifies that this device still holds the session for [uid].
   *
   * A server-confirmed different session kicks this device; cached or pending
   * snapshots never revoke a locally claimed session.
   */
  suspend fun check(uid: String, trigger: SessionTrigger) {
    // An unclaimed local session is claimed before the snapshot is compared against it.
    if (!claim(uid)) throw SessionNotClaimed()
    val mine = local.read() ?: throw SessionNotClaimed()
    val snapshot = remote.snapshot(uid)
    when (decideLogged(uid, mine, snapshot, trigger)) {
      SessionDecision.KICK -> kickAndThrow(mine, snapshot.active)
      SessionDecision.RECLAIM -> reclaim(uid, mine)
      SessionDecision.KEEP, SessionDecision.IGNORE -> Unit
    }
    // Heartbeat at most once per SEEN_INTERVAL_MS; failures are ignored and the
    // local timestamp still advances.
    if (now() - mine.lastSeenAt < SEEN_INTERVAL_MS) return
    runCatching { remote.touch(uid, phoneId) }
    runCatching { onSeen(uid) }
    // The timestamp only advances if the session was not replaced during the heartbeat.
    local.read()?.takeIf { it.sessionId == mine.sessionId }
        ?.let { local.write(it.copy(lastSeenAt = now())) }
  }

  /** Decides how to react to [snapshot] and logs the inputs of the decision. */
  private fun decideLogged(
      uid: String,
      local: LocalSession?,
      snapshot: SessionSnapshot,
      trigger: SessionTrigger,
  ): SessionDecision {
    val decision = decide(local, uid, snapshot)
    log(
        "decision=$decision trigger=$trigger uid=$uid mine=${local?.sessionId} " +
            "claimed=${local?.claimed} remote=${snapshot.active.sessionId} " +
            "exists=${snapshot.exists} isFromCache=${snapshot.isFromCache} " +
            "hasPendingWrites=${snapshot.hasPendingWrites}",
    )
    return decision
  }

  /** Subscribes to remote session changes once this device holds a claimed session. */
  fun startListening(uid: String) {
    synchronized(this) {
      // Keeps at most one subscription, and only while the local session is claimed for uid.
      if (unsubscribe != null || !local.read().isClaimed(uid)) return
      unsubscribe = remote.listen(uid) { snapshot -> onSnapshot(uid, snapshot) }
    }
  }

  private fun onSnapshot(uid: String, snapshot: SessionSnapshot) {
    val local = local.read()
    when (decideLogged(uid, local, snapshot, SessionTrigger.LISTENER)) {
      // The listener never kicks directly; check claims, re-reads the snapshot and throws
      // SignedOutElsewhere, which runCatching swallows here.
      SessionDecision.KICK -> scope.launch { runCatching { check(uid, SessionTrigger.LISTENER) } }
      SessionDecision.RECLAIM -> local?.let { scope.launch { runCatching { reclaim(uid, it) } } }
      SessionDecision.KEEP, SessionDecision.IGNORE -> Unit
    }
  }

  fun stopListening() {
    synchronized(this) {
      unsubscribe?.invoke()
      unsubscribe = null
    }
  }

  suspend fun release(uid: String) {
    stopListening()
    val mine = local.read() ?: return
    // The local session is always dropped, but a session owned by another
    // account is not released remotely.
    local.write(null)
    // A session without an owner is still released remotely under uid.
    if (mine.uid != null && mine.uid != uid) return
    runCatching { withTimeout(RELEASE_TIMEOUT_MS) { remote.release(uid, phoneId, mine.sessionId) } }
  }

  /** Drops the local session without touching the remote one. */
  fun forget() {
    stopListening()
    local.write(null)
  }

  private suspend fun claim(uid: String): Boolean = claimLock.withLock {
    val mine =
        local.read()?.takeIf { it.uid == uid && it.sessionId.isNotBlank() } ?: return false
    if (mine.claimed) return true
    remote.claim(uid, phoneId, mine.sessionId)
    // A concurrent startNewSession or forget may have replaced or dropped the local session during
    // the remote call; then the claim is not confirmed and the new session is left unclaimed.
    val confirmed = local.read()?.sessionId == mine.sessionId
    if (confirmed) local.write(mine.copy(claimed = true))
    log("claim uid=$uid mine=${mine.sessionId} confirmed=$confirmed")
    if (confirmed && inForeground()) startListening(uid)
    confirmed
  }

  /**
   * Marks the still-current local session as unclaimed and claims it again.
   */
  private suspend fun reclaim(uid: String, mine: LocalSession) {
    // The reset and the claim take the lock separately because Mutex is not reentrant; calling
    // claim inside this block would deadlock.
    claimLock.withLock {
      (local.read() ?: return@withLock)
          .takeIf { it.sessionId == mine.sessionId && it.claimed }
          ?.let { local.write(it.copy(claimed = false)) }
    }
    claim(uid)
  }

  /**
   * Runs the kick flow and always ends with [SignedOutElsewhere]. The kick job
   * is shared between nearly simultaneous snapshot and check paths.
   */
  private suspend fun kickAndThrow(mine: LocalSession, by: ActiveSession): Nothing {
    val job =
        synchronized(this) {
          // A second kick for the same session id awaits the running job instead of starting
          // another kick flow.
          if (kickedSessionId == mine.sessionId) {
            kick
          } else {
            kickedSessionId = mine.sessionId
            scope.async { kickFlow(by) }.also { kick = it }
          }
        }
    // Only this waiter's cancellation propagates; the kick itself keeps
    // running in the shared scope.
    try {
      job?.await()
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
    }
    throw SignedOutElsewhere()
  }

  companion object {
    /**
     * 15 × 60 × 1,000 = 900,000 ms, that is 15 minutes.
     */
    const val SEEN_INTERVAL_MS = 15L * 60L * 1_000L
    private const val CLAIM_TIMEOUT_MS = 10_000L
    private const val RELEASE_TIMEOUT_MS = 5_000L

    private fun LocalSession?.isClaimed(uid: String) =
        this != null && this.uid == uid && claimed && sessionId.isNotEmpty()

    fun decide(
        local: LocalSession?,
        uid: String,
        snapshot: SessionSnapshot,
    ): SessionDecision =
        when {
          // Order matters: an unclaimed or foreign local session is ignored before the snapshot is
          // looked at, so only a claimed session can be kicked or reclaimed.
          local == null || !local.isClaimed(uid) -> SessionDecision.IGNORE
          snapshot.isFromCache || snapshot.hasPendingWrites -> SessionDecision.IGNORE
          // A missing or empty remote session means nobody holds it, so this device claims it
          // again instead of signing out.
          !snapshot.exists || snapshot.active.sessionId.isNullOrEmpty() ->
              SessionDecision.RECLAIM
          snapshot.active.sessionId != local.sessionId -> SessionDecision.KICK
          else -> SessionDecision.KEEP
        }
  }
}
