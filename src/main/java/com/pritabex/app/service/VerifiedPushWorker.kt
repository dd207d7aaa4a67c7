/*
 * Verifies an incoming_clip or incoming_file push in the background and shows its notification. It
 * rebuilds a session snapshot from the input data and proceeds only when the store's current
 * session matches it. It then resolves the event through IncomingShareResolver and posts the
 * result for that session's owner. Malformed or stale input fails without retry, while other
 * errors retry a limited number of times.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.clipboard2.IncomingShareResolver
import app.clipboard2.NotificationHelper
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import io.sentry.Sentry
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.SessionStore
import app.clipboard3.toGrant

@HiltWorker
class VerifiedPushWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val tokenStore: SessionStore,
    private val resolver: IncomingShareResolver,
    private val notificationCenter: NotificationHelper,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val input = inputData
        // Blank strings count as missing. The default of -1 marks an absent epoch, so a negative
        // epoch fails while zero is accepted.
        val baseUrl = input.getString("verified_push_relay")?.takeIf { it.isNotBlank() }
        val accessToken = input.getString("verified_push_account")?.takeIf { it.isNotBlank() }
        val deviceId = input.getString("verified_push_device")?.takeIf { it.isNotBlank() }
        val createdAt = input.getLong("verified_push_epoch", -1L).takeIf { it >= 0L }
        val invocation = if (baseUrl == null || accessToken == null || deviceId == null || createdAt == null) {
            null
        } else AuthSessionSnapshot(
            baseUrl, accessToken, deviceId, input.getString("verified_push_folder"), null, null, createdAt,
        )
        if (invocation == null) return Result.failure()
        // When the store no longer matches the snapshot, the work ends as a failure with no retry.
        val session = tokenStore.currentIfMatches(invocation) ?: return Result.failure()
        val eventType = input.getString("verified_push_type").orEmpty()
        val eventId = input.getString("verified_push_event").orEmpty()
        if (eventType !in setOf("incoming_clip", "incoming_file") || eventId.isBlank()) return Result.failure()
        return try {
            val notification = resolver.resolveIncomingEvent(
                session = session,
                data = mapOf("event_type" to eventType, "event_id" to eventId),
            ) ?: return Result.success()
            // requireAuth runs after the resolve call and before posting, and anything it throws
            // lands in the catch below.
            tokenStore.requireAuth(session)
            notificationCenter.runForOwner(session.toGrant(), notification)
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being turned into a retry
            // below.
            throw error
        } catch (error: Exception) {
            // Network errors skip the Sentry report. For other errors, its own failure is swallowed unless it
            // is a cancellation.
            if (error !is UnknownHostException && error !is SocketException && error !is InterruptedIOException) {
                runCatching { Sentry.withScope { Sentry.captureException(error) } }
                    .exceptionOrNull()?.let { if (it is CancellationException) throw it }
            }
            // runAttemptCount starts at 0, so the first two runs retry and the third fails, which
            // allows at most three attempts.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
