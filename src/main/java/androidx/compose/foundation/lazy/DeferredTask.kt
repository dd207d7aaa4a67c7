package androidx.compose.foundation.lazy

import app.clipboard.ClipboardKeySetStore
import app.clipboard.ClipboardOp
import app.clipboard.DispatchLambda
import app.clipboard.DispatchingTask
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import app.clipboard2.TaskRunnable
import app.clipboard2.WorkEnqueuer
import com.foldpair.app.R
import com.google.firebase.messaging.q_2
import com.google.gson.JsonObject
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ApprovalException
import com.pritabex.app.data.repository.ContactClipboardScope
import com.pritabex.app.data.repository.ContactDeviceGrantRepository
import com.pritabex.app.data.repository.ClipboardFileUploader
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.ManualTransferBlockedOwner
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.ManualTransferSession
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.SyncForegroundService
import com.pritabex.app.service.SyncWorker
import app.clipboard2.NotificationHelper
import app.clipboard2.ScheduledAction
import app.clipboard2.SyncScheduler
import app.ui.clipboard.AccountPresentation
import app.ui.clipboard.ClipboardUiState
import app.ui.clipboard.ClipboardViewModel
import app.ui.files.FilesViewModel
import app.ui.clipboard.RecentLoad
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.app.NotificationCompat
import app.text.ClipTextExtractor
import androidx.core.content.ContextCompat
import app.ui.remotefiles.RelaySupport
import app.clipboard3.AuthSessionSnapshot
import app.clipboard3.ClipboardImageFiles
import app.clipboard3.ClipboardSessionIdentity
import app.clipboard3.toGrant
import app.clipboard3.SessionMismatchException
import androidx.work.ListenableWorker.Result.Failure as WorkFailure
import androidx.work.ListenableWorker.Result as WorkResult
import androidx.work.ListenableWorker.Result.Retry as WorkRetry
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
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
        when (caseIndex) {
            4 -> {
                val flags = arg1 as CoroutineContext
                val deviceRepository = arg2 as DeviceRepository
                val authSnapshot = arg3 as AuthSessionSnapshot
                // The coroutine is checked for cancellation before anything is published.
                flags.ensureActive()
                val mutableStateFlow = deviceRepository.devicesState
                val currentSession = deviceRepository.currentSession
                // If there is no current session, or it differs from the snapshot, an empty list
                // is published instead of another account's devices.
                mutableStateFlow.value = (
                    if (currentSession != null && currentSession == authSnapshot) {
                        runBlocking(flags) { deviceRepository.deviceDao.getAllForRefresh() }
                    } else {
                        emptyList()
                    }
                )
                return Unit
            }
            5 -> {
                val transferRepository = arg1 as ManualTransferRepository
                val fileId = arg2 as String
                val cause = arg3 as Exception
                // Only the exception's simple class name is recorded, not its message.
                transferRepository.recordFailure(fileId, cause.javaClass.simpleName)
                return Unit
            }
            6 -> {
                val transferRepository = arg1 as ManualTransferRepository
                val fileId = arg2 as String
                val authSnapshot = arg3 as AuthSessionSnapshot
                // The busy flag is set before the relay state is updated.
                transferRepository.busy.setValue(fileId, true)
                RelaySupport.updateTransferState(transferRepository.context, fileId, true, authSnapshot.toGrant())
                return Unit
            }
            7 -> {
                val transferRepository = arg1 as ManualTransferRepository
                val transfers = arg2 as List<ManualTransferDto>
                val sessionIdentity = arg3 as ClipboardSessionIdentity
                val mutableStateFlow = transferRepository.entriesState
                val list = transfers.map { ContactFileOffer(it, sessionIdentity) }
                // After the entries are published, busy is set to false, the error is cleared and
                // the pending operation is dropped.
                mutableStateFlow.updateState(null, list)
                transferRepository.busyState.updateState(null, false)
                transferRepository.errorMessageState.publish(null)
                transferRepository.pendingOperation.set(null)
                return Unit
            }
            8 -> {
                val transferRepository = arg1 as ManualTransferRepository
                val sessionIdentity = arg2 as ClipboardSessionIdentity
                val accountId = arg3 as String
                val database = transferRepository.database
                database.requireIdentity(sessionIdentity)
                val authSnapshot = database.getAuthState()
                // A null owner key never equals the non-null accountId, so a snapshot with no
                // owner is also rejected.
                if (ManualTransferRecovery.computeOwnerKey(authSnapshot) != accountId) throw SessionMismatchException()
                return authSnapshot
            }
            9 -> {
                val transferRepository = arg1 as ManualTransferRepository
                val accountId = arg2 as String
                val files = arg3 as List<*>
                // Results that arrive for an account that is no longer current are replaced by an
                // empty list.
                val list = if (transferRepository.currentAccountId != accountId) emptyList() else files
                val mutableStateFlow = transferRepository.filesFlow
                mutableStateFlow.publish(list)
                return Unit
            }
            10 -> {
                val flags = arg1 as ManualTransferRecovery
                val blocked = arg2 as () -> Unit
                val resume = arg3 as () -> Unit
                // A missing current owner key falls back to the last stored "active-owner".
                var combined = flags.currentOwnerKey()
                if (combined == null) {
                    combined = flags.ownerPrefs.getString("active-owner", null)
                }
                val context = flags.context
                // The manual transfer queue of the ending session is dropped.
                val mapping: (Any?) -> Any? = { (it as WorkEnqueuer).resetForSessionExit() }
                val applicationContext = context.applicationContext
                val executor: Executor = ContextCompat.getMainExecutor(applicationContext)
                executor.execute(TaskRunnable(applicationContext, executor, mapping, 3))
                ManualTransferRecovery.quarantineAllForSessionExit(flags)
                if (combined != null) {
                    // The block is recorded with a new random generation through commit(), which
                    // writes synchronously. If that write fails, this throws before blocked, reset
                    // or resume run. With no owner key from either source, nothing is recorded,
                    // but the queue is still cleared and the callbacks still run.
                    if (!flags.ownerPrefs.edit().putString("blocked-owner", combined).putString("blocked-owner-generation", UUID.randomUUID().toString()).commit()) {
                        throw IllegalStateException("Check failed.".toString())
                    }
                }
                // The order matters: blocked runs first, then the lifecycle reset, then resume.
                blocked.invoke()
                flags.lifecycle.reset()
                resume.invoke()
                return true
            }
            11 -> {
                val flags = arg1 as ManualTransferRecovery
                val authSnapshot = arg2 as AuthSessionSnapshot
                val session = arg3 as ManualTransferBlockedOwner
                val accountId = ManualTransferRecovery.computeOwnerKey(authSnapshot)
                val prefs = flags.ownerPrefs
                if (accountId == null || session.ownerScope != accountId) {
                    return false
                }
                if (prefs.getString("active-owner", null) == accountId && prefs.getString("blocked-owner", null) == accountId && prefs.getString(
                        "blocked-owner-generation",
                        null
                    ) == session.generation
                ) {
                    if (!prefs.edit().remove("blocked-owner").remove("blocked-owner-generation").commit()) {
                        throw IllegalStateException("Check failed.".toString())
                    }
                    return true
                }
                return false
            }
            12 -> {
                val local = arg1 as BatchRepository
                val remote = arg2 as ManualTransferSession
                val databaseName = arg3 as ClipboardSessionIdentity?
                val transientStore = local.localStore
                val tokenStore = local.tokenStore
                // The session is removed from the local store before the auth state is read. The
                // identity check runs only when an identity is given.
                transientStore.remove(remote)
                if (databaseName != null) {
                    tokenStore.requireIdentity(databaseName)
                }
                return tokenStore.getAuthState()
            }
            13 -> {
                val approvalRepository = arg1 as FileApprovalRepository
                val key = arg2 as ContactClipboardScope
                val value = arg3 as JsonObject
                val storage = approvalRepository.preferences().getOrThrow()
                val storageKey = key.storageKey
                val string = storage.getString(storageKey, null)
                // The old value is read before the write so it can be put back. If the write
                // fails, the key stays in unavailableStorageKeys unless the restore commit
                // succeeds. A restore that throws counts as failed. A null old value is passed to
                // putString, which removes the key. A failed write always ends in
                // ApprovalException.
                if (!storage.edit().putString(storageKey, value.toString()).commit()) {
                    approvalRepository.unavailableStorageKeys.add(storageKey)
                    // The key stays marked unavailable unless the previous value could be written back.
                    val restored = runCatching { storage.edit().putString(storageKey, string).commit() }.getOrDefault(false)
                    if (restored) {
                        approvalRepository.unavailableStorageKeys.remove(storageKey)
                    }
                    throw ApprovalException("File approval could not be saved. Retry keeps the existing request.", 0)
                }
                return Unit
            }
            14 -> {
                val local = arg1 as ContactDeviceGrantRepository
                val tokenStore = arg2 as String
                val database = arg3 as String
                return (local.keySetStore.get() as ClipboardKeySetStore).find(tokenStore, database)
            }
            15 -> {
                return (arg1 as ContentResolver).update(arg2 as Uri, arg3 as ContentValues, null, null)
            }
            16 -> {
                val local = arg1 as ClipboardFileUploader
                val context = arg2 as ContentResolver
                val current = arg3 as Uri
                val resolver = context.query(current, arrayOf("_size"), null as String?, null, null)
                if (resolver == null) {
                    return null
                }
                resolver.use {
                    val contentResolver = resolver.getColumnIndex("_size")
                    // Returns null if the column is absent, the cursor has no rows or the size is
                    // SQL NULL. A null cursor also returns null. use closes the cursor on every
                    // path.
                    return if (contentResolver >= 0 && resolver.moveToFirst() && !resolver.isNull(contentResolver)) {
                        resolver.getLong(contentResolver)
                    } else {
                        null
                    }
                }
            }
            17 -> {
                val local = arg1 as NotificationHelper
                val fileId = arg2 as String
                val file = arg3 as File
                val context = local.context
                // When canNotify() is false, nothing is built and no intents are created.
                if (local.canNotify()) {
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    // Names with no known type fall back to a generic binary type.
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
                    // Request codes are the file id hash plus 0, 1 and 2, so the body, Open and
                    // Share intents of one file do not overwrite each other. Int addition wraps,
                    // and two files with equal hashes share codes.
                    builder.setContentIntent(local.createActivityPendingIntent(intent, fileId.hashCode()))
                    builder.addAction(0, context.getString(R.string.notif_action_open), local.createActivityPendingIntent(intent, fileId.hashCode() + 1))
                    val shareTitle = context.getString(R.string.notif_action_share)
                    val chooser = Intent.createChooser(intent2, context.getString(R.string.notif_share_file))
                    builder.addAction(0, shareTitle, local.createActivityPendingIntent(chooser, fileId.hashCode() + 2))
                    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    // The public version repeats the title and text but has no actions or content
                    // intent.
                    builder.setPublicVersion(publicNotification)
                    val notification: Notification = builder.build()
                    // The tag includes fileId, so each file keeps its own notification.
                    local.notifySafely(ClipTextExtractor.notificationIdFor("file_ready", fileId), notification)
                }
                return Unit
            }
            18 -> {
                val local = arg1 as ScheduledAction
                val task = arg2 as DispatchingTask
                val local2 = arg3 as Ref.ObjectRef<*>
                synchronized(local) {
                    // The slot is cleared only if it still holds the exact instance this task
                    // captured, checked by identity. A newer scheduled action that replaced it
                    // stays in place. The task itself runs outside the lock.
                    if (local.pending === local2.element) {
                        local.pending = null
                    }
                }
                task.invoke()
                return Unit
            }
            19 -> {
                val local = arg1 as Ref.ObjectRef<WorkResult>
                val properties = arg2 as NotificationActionWorker
                val fileId = arg3 as String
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
            20 -> {
                val accountId = arg1 as String
                val authSnapshot = arg2 as AuthSessionSnapshot
                val task = arg3 as (Throwable?) -> Unit
                return SyncForegroundService.runForAccount(accountId, authSnapshot, task)
            }
            21 -> {
                val flags = arg1 as CoroutineContext
                val syncWorker = arg2 as SyncWorker
                val deliveredIds = arg3 as List<String>
                // The coroutine is checked for cancellation before any scheduling or notification
                // work.
                flags.ensureActive()
                val tokenStore = syncWorker.tokenStore
                val context = syncWorker.applicationContext
                if (tokenStore.hasSession()) {
                    SyncScheduler.schedulePeriodicSync(context)
                }
                // An id counts as new only if it is absent from "notified_incoming_files". The set
                // is read again for each id.
                val newIds = deliveredIds.filter { id ->
                    val notified = tokenStore.preferences().getStringSet("notified_incoming_files", emptySet()) ?: emptySet()
                    !notified.contains(id)
                }
                if (newIds.isNotEmpty()) {
                    val suppress = syncWorker.inputData.keyValueMap["suppress_arrival_notification"]
                    if (!(suppress as? Boolean ?: false)) {
                        val size = newIds.size
                        val notificationManager = NotificationManagerCompat.from(context)
                        if (notificationManager.areNotificationsEnabled()) {
                            val intent = Intent(context, MainActivity::class.java)
                                .putExtra("com.pritabex.app.extra.NOTIFICATION_DESTINATION", "files")
                                .putExtra("com.pritabex.app.extra.FILES_TAB", "inbox")
                                .addFlags(603979776)
                            val pendingIntent = PendingIntent.getActivity(context, 4102, intent, 201326592)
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
                                // The fixed id 2001 means each new summary replaces the previous
                                // one instead of stacking. With 1 file the singular title is used.
                                // With 3 files, the plural title gets 3.
                                notificationManager.notify(2001, notification)
                            } catch (e: SecurityException) {
                                // Missing notification permission is ignored.
                            }
                        }
                        // Ids are recorded even when notifications are disabled or the post throws
                        // SecurityException, so they are never announced twice. When arrival
                        // notifications are suppressed, nothing is recorded, so the same ids count
                        // as new on a later unsuppressed run.
                        val iterator = newIds.iterator()
                        while (iterator.hasNext()) {
                            tokenStore.rememberHandledId("notified_incoming_files", iterator.next())
                        }
                    }
                }
                // The delivery timestamp and success flag are written only if every earlier step
                // finished without throwing.
                tokenStore.preferences().edit().putLong("last_background_delivery_at", System.currentTimeMillis()).apply()
                tokenStore.preferences().edit().putBoolean("last_background_delivery_succeeded", true).apply()
                return Unit
            }
            22 -> {
                val context = arg1 as Context
                val event = arg2 as FilesViewModel
                val sessionIdentity: ClipboardRecentEvent = event.recentEvent
                val accountId: ClipboardSessionIdentity = event.owner
                val owner = arg3 as ClipboardViewModel
                val parts: q_2? = try {
                    val base64 = sessionIdentity.payloadBase64
                    if (base64 != null) {
                        val imageId = sessionIdentity.id
                        val value = Base64.decode(base64, 0)
                        ClipboardImageFiles.save(context, imageId, value)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
                // A missing payload, a Base64 decode error and a failed save all end up here as
                // null and produce the same message.
                if (parts == null) {
                    owner.showMessage("Clipboard image is unavailable", accountId)
                    return Unit
                }
                // This flag is set by case 24 just before the chooser is started. Once it is true,
                // the saved image is handed off, and a() is no longer called on any exit path.
                val `value` = Ref.BooleanRef()
                try {
                    // When runForOwner returns false, the share never started, so a() is called on
                    // the saved file.
                    if (!owner.runForOwner(accountId, DeferredTask(parts, context, `value`, 24))) {
                        parts.a()
                        return Unit
                    }
                    return Unit
                } catch (e: CancellationException) {
                    if (!`value`.element) {
                        parts.a()
                    }
                    throw e
                } catch (e: Exception) {
                    if (!`value`.element) {
                        parts.a()
                    }
                    owner.showMessage("Could not share this image", accountId)
                    return Unit
                }
            }
            23 -> {
                val local = arg1 as Ref.ObjectRef<Any?>
                val context = arg2 as Context
                val value = arg3 as q_2
                local.element = ClipboardImageFiles.load(context, value)
                return Unit
            }
            24 -> {
                val shareIntent = arg1 as q_2
                val context = arg2 as Context
                val always = arg3 as Ref.BooleanRef
                val uri = shareIntent.c(context)
                val contentTypeFor = Intent("android.intent.action.SEND").apply {
                    // The MIME type is always image/png, whatever the stored bytes are.
                    type = "image/png"
                    putExtra("android.intent.extra.STREAM", uri)
                    addFlags(1)
                }
                val shareIntent2 = Intent.createChooser(contentTypeFor, "Share clipboard image")
                // The flag is set before startActivity. If startActivity throws, case 22 therefore
                // does not call a().
                always.element = true
                context.startActivity(shareIntent2)
                return Unit
            }
            25 -> {
                val vm = arg1 as ClipboardViewModel
                val file = arg2 as ClipboardLatestResponse
                val intent = arg3 as ClipboardSessionIdentity
                val context = file.id
                vm.dispatch(intent, ClipboardOp(context, 4))
                return Unit
            }
            26 -> {
                val local = arg1 as Ref.ObjectRef<Any?>
                val function1 = arg2 as DispatchLambda
                val uri = arg3 as Uri
                local.element = function1.invoke(uri)
                return Unit
            }
            27 -> {
                val vm = arg1 as ClipboardViewModel
                val message = arg2 as ClipboardSessionIdentity
                val transform = arg3 as (ClipboardUiState) -> ClipboardUiState
                val obj = vm.viewModelScope.coroutineContext[Job]
                var handled = false
                // Updates apply only while the view model's job is active and the owner is
                // current. Otherwise false is returned and the transform is never called.
                if (obj != null && obj.isActive) {
                    val isCurrent = vm.isCurrentOwner(message)
                    val sessionState = vm.uiState
                    if (isCurrent) {
                        // The transform receives the current uiState value and is written only
                        // while the owner is still current.
                        handled = vm.updateStateForOwner(message, transform)
                    }
                }
                return handled
            }
            28 -> {
                val vm = arg1 as ClipboardViewModel
                val key = arg2 as RecentLoad
                val effect = arg3 as () -> Unit
                // Stale loads are dropped: the pending key must still equal this key and its owner
                // must still be current.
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
                if (obj == null || !obj.isActive || !vm.isCurrentOwner(accountId)) {
                    return false
                }
                conflict.invoke()
                return true
            }
        }
    }
}
