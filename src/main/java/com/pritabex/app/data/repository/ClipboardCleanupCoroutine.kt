/*
 * Deletes a clipboard event, runs a notification copy and reloads a remote device list, each tied
 * to a session identity or key. deleteIfCurrent checks that the identity is current both before
 * and after the delete request, so a replaced identity yields false even when the server
 * succeeded. runClipboardSync runs the copy through the token store's serialized runner and closes
 * the activity on every exit. reloadDevices either publishes a device list or reloads the folder
 * of the device that is still listed.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.service.NotificationCopyActivity
import kotlinx.coroutines.CoroutineScope
import app.ui.remotefiles.DeviceListState
import app.ui.remotefiles.ErrorState
import app.ui.remotefiles.RemoteBrowseViewModel
import app.clipboard3.ClipboardSessionIdentity as DeviceIdentity
import app.clipboard3.AuthSessionSnapshot as SessionMutationKey
import app.clipboard3.SessionMismatchException as SyncCancelledException
import java.util.concurrent.CancellationException
import app.clipboard.TaskDispatcher

private suspend fun deleteIfCurrent(
    repository: ClipboardRepository,
    identity: DeviceIdentity,
    expected: DeviceIdentity?,
    eventId: Long,
): Boolean {
    val store = repository.tokenStore
    // A mismatch with the expected identity fails fast, before the store or the network is
    // touched.
    if (expected != null && identity != expected) return false
    return try {
        if (!store.isCurrentIdentity(identity)) return false
        val response = repository.api.deleteClipboardEvent(eventId, identity)
        // The identity may have been replaced while the request was running.
        if (!store.isCurrentIdentity(identity)) return false
        response.isSuccessful
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of returning an ordinary false;
        // any other exception becomes false.
        throw exception
    } catch (exception: Exception) {
        false
    }
}

internal suspend fun runClipboardSync(
    activity: NotificationCopyActivity,
    identity: DeviceIdentity,
    eventId: Long,
    scope: CoroutineScope,
) {
    try {
        activity.tokenStore.requireIdentity(identity)
        // A null result (no current identity) is treated as an abandoned sync.
        activity.tokenStore.runSerialized { current ->
            ClipboardSyncCoroutine().copyFromNotification(identity, current, activity, eventId, scope)
        } ?: throw SyncCancelledException()
    } catch (cancelled: SyncCancelledException) {
        // The sync was abandoned; only the activity has to be closed.
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Reports the failure only if the identity is still the one that failed.
        activity.tokenStore.runIfIdentity(identity, TaskDispatcher(activity, 20))
    } finally {
        // Runs after success, abandonment, a reported failure and cancellation alike.
        activity.finish()
    }
}

private suspend fun reloadDevices(
    viewModel: RemoteBrowseViewModel,
    key: SessionMutationKey,
    state: ErrorState,
    generation: Long,
) {
    val devices = when (
        val result = viewModel.browseRepository.browseAccessibleFolders(key)
    ) {
        is RemoteBrowseSuccess -> result.value
        is RemoteBrowseFailure -> null
    }
    // Without a fresh list the previously shown device is kept.
    val latestDevice = if (devices == null) {
        state.device
    } else {
        // The lookup is by deviceId, so a device that the fresh list no longer holds gives null.
        devices.firstOrNull { it.deviceId == state.device?.deviceId }
    }
    if (latestDevice == null) {
        // Reached when there is no device to reload; for example, a failed browse with no shown
        // device publishes an empty list with no selection.
        viewModel.publishResult(
            key,
            generation,
            DeviceListState(devices.orEmpty(), null),
        )
    } else {
        viewModel.loadFolder(
            device = latestDevice,
            crumbs = state.retryCrumbs,
            session = key,
            requestId = generation,
        )
    }
}
