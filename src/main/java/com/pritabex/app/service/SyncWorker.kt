/*
 * Runs one background sync pass for the current valid session. It registers the push token,
 * refreshes devices, announces clipboard items and contact offers, and syncs pending transfers. It
 * then passes the ids of new files to DeferredTask. Everything after the session checks runs
 * inside tokenStore.runSuspend, which supplies the identity the clipboard steps use.
 * SyncForegroundService queues this worker after a timeout, with a connected-network constraint.
 */
package com.pritabex.app.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.clipboard3.SessionStore
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.ManualTransferRepository
import app.clipboard2.ClipboardSyncer
import app.clipboard2.PushTokenSync
import app.clipboard2.LambdaSwitch
import androidx.compose.foundation.lazy.DeferredTask
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext

/**
 * Has two constructors. The second leaves incomingClipboardNotifier null, and the safe calls in
 * doWork then skip both clipboard steps.
 */
@HiltWorker
class SyncWorker : CoroutineWorker {

    private val fileRepository: ManualTransferRepository
    private val deviceRepository: DeviceRepository
    internal val tokenStore: SessionStore
    private val pushTokenRegistrar: PushTokenSync
    private val incomingClipboardNotifier: ClipboardSyncer?

    constructor(
        appContext: Context,
        workerParams: WorkerParameters,
        fileRepository: ManualTransferRepository,
        deviceRepository: DeviceRepository,
        tokenStore: SessionStore,
        pushTokenRegistrar: PushTokenSync,
        incomingClipboardNotifier: ClipboardSyncer,
    ) : super(appContext, workerParams) {
        this.fileRepository = fileRepository
        this.deviceRepository = deviceRepository
        this.tokenStore = tokenStore
        this.pushTokenRegistrar = pushTokenRegistrar
        this.incomingClipboardNotifier = incomingClipboardNotifier
    }

    constructor(
        appContext: Context,
        workerParams: WorkerParameters,
        fileRepository: ManualTransferRepository,
        deviceRepository: DeviceRepository,
        tokenStore: SessionStore,
        pushTokenRegistrar: PushTokenSync,
    ) : super(appContext, workerParams) {
        this.fileRepository = fileRepository
        this.deviceRepository = deviceRepository
        this.tokenStore = tokenStore
        this.pushTokenRegistrar = pushTokenRegistrar
        this.incomingClipboardNotifier = null
    }

    override suspend fun doWork(): Result {
        // No valid session or a blank userId returns success, so WorkManager neither retries nor
        // records a failure when there is no one to sync for.
        val session = tokenStore.validSessionOf() ?: return Result.success()
        if (session.userId.isNullOrBlank()) return Result.success()
        return try {
            // If runSuspend yields null, the run still counts as a success.
            tokenStore.runSuspend { identity ->
            pushTokenRegistrar.registerIfNeeded(session)
            deviceRepository.refreshDevices(session)
            // Pending clipboard items and contact offers are announced for the identity this run
            // holds.
            val now = System.currentTimeMillis()
            incomingClipboardNotifier?.notifyLatestClipboard(now, identity)
            incomingClipboardNotifier?.syncContactOffers(now, identity)
            // files.value is read only after this sync, so deliveredIds can include files this
            // pass brought in.
            fileRepository.syncPendingTransfers(session)
            // New inbox files are announced once, and the delivery time is recorded as a success.
            val deliveredIds = fileRepository.files.value.filter { it.isNew }.map { it.id }
            DeferredTask(currentCoroutineContext(), this@SyncWorker, deliveredIds, 21).invoke()
            Result.success()
            } ?: Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the worker is neither swallowed nor handled as a failed
            // run.
            throw e
        } catch (e: Exception) {
            // A failed run is recorded as the last background delivery attempt before it ends.
            LambdaSwitch(5, currentCoroutineContext(), this).invoke()
            // Rethrown after LambdaSwitch runs, so the run still ends with the exception rather
            // than a success.
            throw e
        }
    }
}
