/*
 * Wraps one of many unrelated small actions in a single callable, choosing the action by the
 * integer code given at construction. invoke casts firstArg and secondArg to the types its branch
 * expects, so mismatched arguments fail with ClassCastException when invoked, not when the task is
 * built. The branches touch repository state holders, shared preferences, files, workers and
 * coroutine contexts. Every code without its own branch, including 1 through 7, falls into the
 * final branch.
 */
package app.clipboard

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.SharedPreferences
import android.os.Handler
import android.provider.MediaStore
import androidx.compose.runtime.State
import androidx.compose.ui.a_2
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ClipboardE2eRepository
import com.pritabex.app.data.repository.ContactDeviceGrantRepository
import com.pritabex.app.data.repository.DeviceLinkSession
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ManualTransferBatchMarker
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.ApprovalException
import com.pritabex.app.data.repository.TransferScope
import com.pritabex.app.service.AutoDownloadWorker
import app.clipboard2.ClipboardSyncController
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.security.PrivateKey
import java.util.Base64
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import retrofit2.Response

/** Runs one of several small deferred actions, chosen by [taskId], on its two arguments. */
class DispatchingTask(val taskId: Int, val firstArg: Any?, val secondArg: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (taskId) {
            0 -> {
                val context = firstArg as CoroutineContext
                val ref = secondArg as Ref.BooleanRef
                // ensureActive throws CancellationException if the context's job is cancelled, so
                // the flag becomes true only while the work is still active.
                context.ensureActive()
                ref.element = true
                return true
            }
            8 -> return (firstArg as OwnDeviceSignOutRevocation).revoke(secondArg as AuthSessionSnapshot)
            9 -> return (firstArg as ClipboardE2eRepository).tokenStore.isCurrentIdentity(secondArg as ClipboardSessionIdentity)
            10 -> {
                val set = firstArg as Set<String>
                val repository = secondArg as DeviceRepository
                // Blank IDs are dropped while input order is kept, so {"a", " ", ""} becomes
                // {"a"}.
                val ids = set.filterTo(LinkedHashSet()) { !it.isBlank() }
                // apply writes to disk asynchronously; the in-memory state below is updated at
                // once without waiting for that write.
                repository.tokenStore.preferences().edit()
                    .putStringSet("clipboard_recipient_device_ids", ids.toSet())
                    .apply()
                repository.selectedDeviceIdsState.value = ids
                return Unit
            }
            11 -> {
                val repository = firstArg as DeviceRepository
                val response = secondArg as Response<*>
                // Any status below 500 sets the flag to true, so 404 gives true and 503 gives
                // false.
                repository.loadingState.value = response.code() < 500
                return Unit
            }
            12 -> {
                (firstArg as Function1<Any?, Any?>).invoke(((secondArg as DeviceLinkSession)).response)
                return Unit
            }
            13 -> {
                val response = firstArg as DeviceLinkResponse
                val session = secondArg as AuthSessionSnapshot
                // Never fails: the response and session are always returned as a successful
                // Result.
                return Result.success(DeviceLinkSession(response, session))
            }
            14 -> {
                val context = firstArg as CoroutineContext
                val repository = secondArg as DeviceRepository
                // A cancelled context throws here before preferences are read, leaving the
                // selected IDs unchanged.
                context.ensureActive()
                val stored = repository.tokenStore.preferences()
                    .getStringSet("clipboard_recipient_device_ids", emptySet())
                // A missing key or a null stored set both restore as an empty selection.
                repository.selectedDeviceIdsState.value = (stored ?: emptySet()).toSet() // Restore recipient IDs
                return Unit
            }
            // Without a replace option, Files.move throws FileAlreadyExistsException if the target
            // already exists.
            15 -> return Files.move((firstArg as File).toPath(), (secondArg as File).toPath())
            16 -> {
                val repository = firstArg as ManualTransferRepository
                val message = secondArg as String
                // The busy flag and the error message are set before the state change is reported,
                // so the report sees both.
                repository.busy.value = true
                repository.errorMessageState.value = message
                ManualTransferRepository.reportStateChange(repository.currentJob, "contact_file_offers_refresh_held", message)
                return Unit
            }
            17 -> {
                (firstArg as ManualTransferRepository).settings.clear((secondArg as ManualTransferDto).id)
                return Unit
            }
            18 -> {
                (firstArg as Function1<File, Any?>).invoke(secondArg as File)
                return Unit
            }
            19 -> {
                val queue = firstArg as ManualTransferRecovery
                val batch = secondArg as ManualTransferBatchMarker
                // True only when the recovery queue's current owner key matches the scope recorded
                // on the batch marker.
                return queue.currentOwnerKey() == batch.ownerScope
            }
            20 -> {
                val repository = firstArg as BatchRepository
                val ref = secondArg as Ref.ObjectRef<*>
                return repository.localStore.currentOwnerKey() == (ref.element as ManualTransferBatchMarker).ownerScope
            }
            21 -> {
                val repository = firstArg as FileApprovalRepository
                val id = secondArg as String
                var key: PrivateKey? = null
                // A key is returned only when the stored verified pair exists and its first
                // element equals the requested ID; otherwise the result is null.
                val pair = repository.devices.loadVerifiedDeviceKeyPair()?.takeIf { it.first == id }
                if (pair != null) {
                    // Malformed Base64 throws IllegalArgumentException here, before any key bytes
                    // exist to wipe.
                    val bytes = Base64.getDecoder().decode(pair.second as String)
                    try {
                        key = CryptoHelpers.parsePrivateKey(bytes)
                    } finally {
                        // Wipe the decoded key bytes whether or not parsing succeeded
                        bytes.fill(0)
                    }
                }
                return key
            }
            22 -> return (firstArg as FileApprovalRepository).custody.storeKeySet(secondArg as ContactClipboardLocalKeySet)
            23 -> {
                // commit writes synchronously and returns false on failure; that failure is turned
                // into an ApprovalException with code 0 so the caller can offer a retry.
                if (!(firstArg as SharedPreferences).edit().remove(secondArg as String).commit()) {
                    throw ApprovalException("The declined approval could not be cleared. Refresh to retry.", 0)
                }
                return Unit
            }
            24 -> return (firstArg as Function1<Any?, Any?>).invoke(((secondArg as TransferScope)).grantStore)
            25 -> {
                val repository = firstArg as ContactDeviceGrantRepository
                val key = secondArg as String
                // The stored value is cast to a non-null String, so a key with no value throws
                // rather than returning null.
                return repository.readStorage.invoke(key) as String
            }
            // Returns the URI of the new Downloads entry, or null if the resolver did not create
            // one.
            26 -> return (firstArg as ContentResolver).insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, secondArg as ContentValues)
            27 -> {
                val worker = firstArg as AutoDownloadWorker
                val file = secondArg as CachedFile
                // runAttemptCount is 0 on the first run, so the file is reported only from the
                // third attempt onward.
                if (worker.runAttemptCount >= 2) {
                    worker.notificationCenter.report(file.id)
                }
                return Unit
            }
            28 -> {
                val reference = firstArg as WeakReference<*>
                val controller = secondArg as ClipboardSyncController
                // The weak reference yields null once the activity has been collected, and in that
                // case no sync is started.
                val activity = reference.get() as Activity?
                if (activity != null && activity.hasWindowFocus()) {
                    controller.syncClipboard(activity, SyncTrigger.FocusRegained, true)
                }
                return Unit
            }
            else -> {
                // Every unmatched taskId lands here and removes the callback from the controller's
                // keep-alive handler.
                val controller = firstArg as ClipboardSyncController
                val callback = secondArg as a_2
                (controller.keepAliveHandler.value as Handler).removeCallbacks(callback)
                return Unit
            }
        }
    }
}
