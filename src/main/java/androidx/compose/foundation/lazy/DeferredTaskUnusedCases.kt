// Cases 5-12, 14, 16, 18, 20 and 22-25 of DeferredTask.invoke (with the imports the remaining cases do not use): nothing in the
// app constructs DeferredTask with these kind numbers. Kept as they stand, out of the build.
package androidx.compose.foundation.lazy

import app.clipboard.ClipboardKeySetStore
import app.clipboard.ClipboardOp
import app.clipboard.DispatchingTask
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.State
import app.clipboard2.TaskRunnable
import app.clipboard2.WorkEnqueuer
import com.google.firebase.messaging.q_2
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ContactDeviceGrantRepository
import com.pritabex.app.data.repository.ClipboardFileUploader
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.ContactFileOffer
import com.pritabex.app.data.repository.ManualTransferBlockedOwner
import com.pritabex.app.data.repository.ManualTransferRepository
import com.pritabex.app.data.repository.ManualTransferSession
import com.pritabex.app.service.SyncForegroundService
import app.clipboard2.ScheduledAction
import app.ui.clipboard.AccountPresentation
import app.ui.files.FilesViewModel
import androidx.core.content.ContextCompat
import app.ui.remotefiles.RelaySupport
import app.clipboard3.ClipboardImageFiles
import app.clipboard3.toGrant
import app.clipboard3.SessionMismatchException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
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
            14 -> {
                val local = arg1 as ContactDeviceGrantRepository
                val tokenStore = arg2 as String
                val database = arg3 as String
                return (local.keySetStore.get() as ClipboardKeySetStore).find(tokenStore, database)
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
            20 -> {
                val accountId = arg1 as String
                val authSnapshot = arg2 as AuthSessionSnapshot
                val task = arg3 as (Throwable?) -> Unit
                return SyncForegroundService.runForAccount(accountId, authSnapshot, task)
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
