/*
 * Packs several unrelated operations into one no-argument callable. The caller stores three
 * arguments and a case number, and invoke casts the arguments to the types that case expects and
 * runs it. The cases refresh a device list under a session check, save an approval JSON to
 * preferences and try to restore the old value on failure, and run a content resolver update.
 * Others build file-ready and incoming-file notifications, choose a WorkManager result, and make
 * guarded calls on a clipboard view model. Results come back either as the return value (Unit, an
 * Int row count or a Boolean) or through a Ref.ObjectRef passed as arg1.
 */
package androidx.compose.foundation.lazy

import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import com.foldpair.app.R
import com.google.gson.JsonObject
import com.pritabex.app.MainActivity
import com.pritabex.app.data.repository.ApprovalException
import com.pritabex.app.data.repository.ContactClipboardScope
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.SyncWorker
import app.clipboard2.NotificationHelper
import app.clipboard2.SyncScheduler
import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.ClipboardViewModel
import app.ui.clipboard.RecentLoad
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.app.NotificationCompat
import app.text.ClipTextExtractor
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardSessionIdentity
import androidx.work.ListenableWorker.Result.Failure as WorkFailure
import androidx.work.ListenableWorker.Result as WorkResult
import androidx.work.ListenableWorker.Result.Retry as WorkRetry
import java.io.File
import java.net.URLConnection
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/** A no-argument callback; [caseIndex] selects which operation runs on the three captured arguments. */
class DeferredTask(
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val arg3: Any?,
    @JvmField val caseIndex: Int
) : () -> Any? {
    /**
     * Each case casts arg1 to arg3 to fixed types, so a mismatched caseIndex throws
     * ClassCastException. Indexes 0 to 3 were library internals (the real library runs those);
     * any index outside 4 to 28 takes the else branch.
     */
    override fun invoke(): Any? {
        // Unlisted numbers inside the 4 to 28 range, such as 5 or 14, also reach else, which casts
        // arg1 to ClipboardViewModel.
        when (caseIndex) {
            4 -> {
                val flags = arg1 as CoroutineContext
                val deviceRepository = arg2 as DeviceRepository
                val authSnapshot = arg3 as AuthSessionSnapshot
                // ensureActive throws CancellationException if the context holds a cancelled Job,
                // so a cancelled refresh stops before devicesState is touched.
                flags.ensureActive()
                val mutableStateFlow = deviceRepository.devicesState
                val currentSession = deviceRepository.currentSession
                // The session is compared with the snapshot twice, before loading and again after
                // the blocking DAO call. A session change during the load therefore publishes an
                // empty list, not the rows read for the earlier session.
                mutableStateFlow.value = (
                    if (currentSession != null && currentSession == authSnapshot) {
                        // runBlocking holds the calling thread until getAllForRefresh returns,
                        // running it with flags as its context.
                        runBlocking(flags) { deviceRepository.deviceDao.getAllForRefresh() }
                            .takeIf { deviceRepository.currentSession == authSnapshot } ?: emptyList()
                    } else {
                        emptyList()
                    }
                )
                return Unit
            }
            13 -> {
                val approvalRepository = arg1 as FileApprovalRepository
                val key = arg2 as ContactClipboardScope
                val value = arg3 as JsonObject
                // getOrThrow rethrows the failure carried by preferences(), so nothing is read or
                // written when storage cannot be opened.
                val storage = approvalRepository.preferences().getOrThrow()
                val storageKey = key.storageKey
                // The old value, or null if the key is absent, is read first so it can be written
                // back if the new commit fails. Writing null with putString removes the key, so
                // the restore also covers a first write.
                val string = storage.getString(storageKey, null)
                // commit writes synchronously and returns false on failure, which gives a result
                // to check here.
                if (!storage.edit().putString(storageKey, value.toString()).commit()) {
                    approvalRepository.unavailableStorageKeys.add(storageKey)
                    // The key stays marked unavailable unless the previous value could be written back.
                    val restored = runCatching { storage.edit().putString(storageKey, string).commit() }.getOrDefault(false)
                    if (restored) {
                        approvalRepository.unavailableStorageKeys.remove(storageKey)
                    }
                    // This is thrown whether or not the restore succeeded. The caller learns only
                    // that the save failed, not which state storage was left in.
                    throw ApprovalException("File approval could not be saved. Retry keeps the existing request.", 0)
                }
                return Unit
            }
            15 -> {
                // The row count from ContentResolver.update is returned boxed. The selection and
                // its arguments are null, so no row filter is passed.
                return (arg1 as ContentResolver).update(arg2 as Uri, arg3 as ContentValues, null, null)
            }
            17 -> {
                val local = arg1 as NotificationHelper
                val fileId = arg2 as String
                val file = arg3 as File
                val context = local.context
                // When canNotify is false, nothing is built and the call still returns Unit.
                if (local.canNotify()) {
                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // IllegalArgumentException for a file outside the provider's configured paths.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    // guessContentTypeFromName returns null for an unknown extension, so a name
                    // like data.xyz falls back to the generic binary type.
                    val contentTypeFor = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                    val intent = Intent("android.intent.action.VIEW").apply {
                        setDataAndType(uri, contentTypeFor)
                        addFlags(1)
                    }
                    val intent2 = Intent("android.intent.action.SEND").apply {
                        type = contentTypeFor
                        putExtra("android.intent.extra.STREAM", uri)
                        addFlags(1)
                    }
                    // The public version has only title and text and no actions. It is what the
                    // system shows on a secure lock screen, because the full notification is
                    // VISIBILITY_PRIVATE.
                    val publicBuilder = NotificationCompat.Builder(context, "new_files")
                    publicBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    publicBuilder.setContentTitle(context.getString(R.string.notif_file_ready))
                    publicBuilder.setContentText(context.getString(R.string.notif_saved_here))
                    val publicNotification: Notification = publicBuilder.build()
                    val builder = NotificationCompat.Builder(context, "new_files")
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    builder.setContentTitle(context.getString(R.string.notif_file_ready))
                    builder.setContentText(context.getString(R.string.notif_saved_here))
                    builder.setAutoCancel(true)
                    // The request codes are fileId.hashCode() plus 0, 1 and 2, which keeps the
                    // content, open and share PendingIntents distinct. For example, a hash of 100
                    // gives 100, 101 and 102.
                    builder.setContentIntent(local.createActivityPendingIntent(intent, fileId.hashCode()))
                    builder.addAction(0, context.getString(R.string.notif_action_open), local.createActivityPendingIntent(intent, fileId.hashCode() + 1))
                    val shareTitle = context.getString(R.string.notif_action_share)
                    // Share goes through a chooser that wraps the SEND intent, so the target app
                    // is picked each time.
                    val chooser = Intent.createChooser(intent2, context.getString(R.string.notif_share_file))
                    builder.addAction(0, shareTitle, local.createActivityPendingIntent(chooser, fileId.hashCode() + 2))
                    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    builder.setPublicVersion(publicNotification)
                    val notification: Notification = builder.build()
                    local.notifySafely(ClipTextExtractor.notificationIdFor("file_ready", fileId), notification)
                }
                return Unit
            }
            19 -> {
                // The result goes back through the ObjectRef because this case returns Unit.
                val local = arg1 as Ref.ObjectRef<WorkResult>
                val properties = arg2 as NotificationActionWorker
                val fileId = arg3 as String
                // runAttemptCount is 0 on the first run, so attempts 0 and 1 retry when the
                // session is not current. The third attempt reports the save failure and fails.
                val result: WorkResult = if (properties.fileRepository.isSessionCurrent()) {
                    WorkResult.success()
                } else if (properties.runAttemptCount < 2) {
                    WorkRetry()
                } else {
                    properties.notificationCenter.notifySaveFailed(fileId)
                    WorkFailure()
                }
                local.element = result
                return Unit
            }
            21 -> {
                val flags = arg1 as CoroutineContext
                val syncWorker = arg2 as SyncWorker
                val deliveredIds = arg3 as List<String>
                flags.ensureActive()
                val tokenStore = syncWorker.tokenStore
                val context = syncWorker.applicationContext
                // Periodic sync is scheduled only when a session exists; the rest of the case runs
                // either way.
                if (tokenStore.hasSession()) {
                    SyncScheduler.schedulePeriodicSync(context)
                }
                // An id counts as new only if it is missing from the notified_incoming_files set,
                // and a missing set counts as empty. The set is read again for each id.
                val newIds = deliveredIds.filter { id ->
                    val notified = tokenStore.preferences().getStringSet("notified_incoming_files", emptySet()) ?: emptySet()
                    !notified.contains(id)
                }
                if (newIds.isNotEmpty()) {
                    // Only a Boolean true in the worker input suppresses the notice; a missing key
                    // or a non-Boolean value lets it through. While suppressed the ids are not
                    // recorded either, so a later unsuppressed run still notifies for them.
                    val suppress = syncWorker.inputData.keyValueMap["suppress_arrival_notification"]
                    if (!(suppress as? Boolean ?: false)) {
                        val size = newIds.size
                        val notificationManager = NotificationManagerCompat.from(context)
                        // With notifications disabled nothing is posted, but the ids below are
                        // still recorded as notified.
                        if (notificationManager.areNotificationsEnabled()) {
                            val intent = Intent(context, MainActivity::class.java)
                                .putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", "files")
                                .putExtra("com.pritabex.app.extra.FILES_TAB", "inbox")
                                .addFlags(603979776)
                            val pendingIntent = PendingIntent.getActivity(context, 4102, intent, 201326592)
                            // Exactly one new id uses the singular title. Two or more pass the
                            // count to the plural string; three ids pass 3.
                            val title = if (size == 1) {
                                context.getString(R.string.notif_file_sent_title)
                            } else {
                                context.getString(R.string.notif_files_sent_title, size)
                            }
                            val publicBuilder = NotificationCompat.Builder(context, "new_files")
                            publicBuilder.setContentTitle(title)
                            publicBuilder.setContentText(context.getString(R.string.notif_open_to_view))
                            publicBuilder.setSmallIcon(android.R.drawable.stat_notify_sync)
                            val publicNotification: Notification = publicBuilder.build()
                            val builder = NotificationCompat.Builder(context, "new_files")
                            builder.setContentTitle(title)
                            builder.setContentText(context.getString(R.string.notif_tap_to_view))
                            builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                            builder.setAutoCancel(true)
                            builder.setContentIntent(pendingIntent)
                            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            builder.setPublicVersion(publicNotification)
                            val notification: Notification = builder.build()
                            try {
                                // A fixed id is used, so each arrival notification replaces the
                                // previous one rather than stacking.
                                notificationManager.notify(2001, notification)
                            } catch (e: SecurityException) {
                                // Missing notification permission is ignored.
                            }
                        }
                        // Ids are recorded only after the post attempt, whether or not notify
                        // succeeded.
                        val iterator = newIds.iterator()
                        while (iterator.hasNext()) {
                            tokenStore.rememberHandledId("notified_incoming_files", iterator.next())
                        }
                    }
                }
                // Both delivery markers are written on each run that gets this far, including runs
                // with no new ids. apply persists them asynchronously.
                tokenStore.preferences().edit().putLong("last_background_delivery_at", System.currentTimeMillis()).apply()
                tokenStore.preferences().edit().putBoolean("last_background_delivery_succeeded", true).apply()
                return Unit
            }
            26 -> {
                val local = arg1 as Ref.ObjectRef<Any?>
                val function1 = arg2 as (Uri) -> Any?
                val uri = arg3 as Uri
                // Whatever function1 returns, null included, is stored in the ObjectRef, and any
                // exception it throws reaches the caller.
                local.element = function1.invoke(uri)
                return Unit
            }
            27 -> {
                val vm = arg1 as ClipboardViewModel
                val message = arg2 as ClipboardSessionIdentity
                val transform = arg3 as (ClipboardUiState) -> ClipboardUiState
                val obj = vm.viewModelScope.coroutineContext[Job]
                var handled = false
                // A missing or inactive Job, as after the view model's scope is cancelled, leaves
                // handled false without calling the transform.
                if (obj != null && obj.isActive) {
                    val isCurrent = vm.isCurrentOwner(message)
                    val sessionState = vm.uiState
                    if (isCurrent) {
                        // The transform receives the current uiState value and is written only
                        // while the owner is still current.
                        handled = vm.updateStateForOwner(message, transform)
                    }
                }
                // True only if the Job was active, the owner was current and updateStateForOwner
                // reported true.
                return handled
            }
            28 -> {
                val vm = arg1 as ClipboardViewModel
                val key = arg2 as RecentLoad
                val effect = arg3 as () -> Unit
                // The effect runs only when pendingLoad still equals this key (compared with
                // equals) and the key's owner is current. A stale or replaced load returns false
                // and does nothing.
                if (vm.pendingLoad != key || !vm.isCurrentOwner(key.owner)) {
                    return false
                }
                effect.invoke()
                return true
            }
            else -> {
                val vm = arg1 as ClipboardViewModel
                val accountId = arg2 as ClipboardSessionIdentity
                val conflict = arg3 as () -> Unit
                val obj = vm.viewModelScope.coroutineContext[Job]
                // Uses the same Job and owner checks as case 27, but runs the callback directly
                // instead of passing a state transform.
                if (obj == null || !obj.isActive || !vm.isCurrentOwner(accountId)) {
                    return false
                }
                conflict.invoke()
                return true
            }
        }
    }
}
