/*
 * Adapts two captured values and one call argument to a single Function1 whose behavior is fixed
 * by the id given at construction. Some branches start a suspending DAO or transfer call on the
 * continuation passed as the argument, and return whatever that start yields. Others run a
 * callback or update a lease, progress display or state holder, and return Unit. Ids 20, 27 and 28
 * return computed values instead: a Boolean filter result, a copied UI state and a disposable
 * effect. No state survives between calls beyond the constructor values.
 */
package androidx.compose.animation.core

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import app.data.queries.CacheDaoImpl
import app.data.queries.OutboxDaoImpl
import app.support.CompatUtils
import app.transfer.TransferUtils
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.ContactDeviceGrantRepository
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.makeByteRange
import app.clipboard2.LeaseHelper
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.service.NotificationActionWorker
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncForegroundService
import contacts.FolderRole
import contacts.SharedFolder
import app.clipboard2.ChooseTarget
import app.clipboard2.ForegroundTransferLease
import app.ui.clipboard.ClipboardDisposableEffect
import app.ui.clipboard.ClipboardUiState
import app.ui.contacts.LifecycleCallbackAdapter
import app.ui.contacts.ContactsViewModel
import app.ui.contacts.ExploringFolderTarget
import app.clipboard3.ClipboardSessionIdentity
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.coroutines.Continuation

// Dispatches to one of several lambda bodies selected by id.
class f_2(
    val `$id`: Int,
    val `$capture_0`: Any?,
    val `$capture_1`: Any?,
) : Function1<Any?, Any?> {
    /**
     * Ids 0 to 13 and 21 were library internals (the real library runs those); any other id
     * outside 14 to 28 runs the last branch. Each branch casts both captures and the
     * argument to its own types, so an id paired with the wrong captures fails with
     * ClassCastException instead of returning.
     */
    override fun invoke(p0: Any?): Any? {
        when (`$id`) {
            14 -> {
                val dao = `$capture_0` as CacheDaoImpl
                val accountId = `$capture_1` as String
                // The DAO call runs directly on the caller's continuation without dispatching. The
                // result is either the call's own return value or COROUTINE_SUSPENDED, which the
                // caller must pass on unchanged so that the continuation is resumed later.
                return (suspend { dao.clearAccount(accountId) }).startCoroutineUninterceptedOrReturn(
                    p0 as Continuation<Any?>,
                )
            }
            15 -> {
                val dao = `$capture_0` as OutboxDaoImpl
                val items = `$capture_1` as List<OutboxItem>
                // Same start pattern as id 14; the whole captured list goes to a single upsertAll
                // call.
                return (suspend { dao.upsertAll(items) }).startCoroutineUninterceptedOrReturn(
                    p0 as Continuation<Any?>,
                )
            }
            16 -> {
                val dao = `$capture_0` as OutboxDaoImpl
                val item = `$capture_1` as OutboxItem
                // Same start pattern as id 14, but the work is delegated to TransferUtils with the
                // DAO and the captured item.
                return (suspend { TransferUtils.upsertMergedRelayOutcome(dao, item) }).startCoroutineUninterceptedOrReturn(
                    p0 as Continuation<Any?>,
                )
            }
            17 -> {
                val repository = `$capture_0` as ClipboardRepository
                val identity = `$capture_1` as ClipboardSessionIdentity
                val previousId = p0 as String
                // The argument is the id of the publish being replaced; its pending record is
                // dropped only while it still belongs to this identity.
                repository.tokenStore.clearPendingPublishIfId(previousId, identity)
                return Unit
            }
            19 -> {
                val fallbackSize = `$capture_0` as Long?
                val onProgress = `$capture_1` as Function1<Any?, Any?>
                val status = p0 as BrowseStatus
                // The size in the status wins, and the captured fallback is used only when that
                // size is null. For example, 512 uploaded with no reported size and a fallback of
                // 2048 builds the range from 512 and 2048.
                val progress = makeByteRange(status.uploadedBytes, status.fileSizeBytes ?: fallbackSize)
                // When makeByteRange returns null, the callback is skipped and this status reports
                // no progress.
                if (progress != null) {
                    onProgress.invoke(progress)
                }
                return Unit
            }
            20 -> {
                val ids = `$capture_0` as Set<*>
                val now = `$capture_1` as Instant
                val summary = p0 as ShareLinkSummary
                // The checks reject early in order: the summary must be one of the captured ids,
                // have a non-empty local share URL and not be revoked.
                if (!ids.contains(summary.id)) return false
                val localShareUrl = summary.localShareUrl
                if (localShareUrl.isNullOrEmpty()) return false
                if (summary.revokedAtUtc != null) return false
                // An expiry that cannot be parsed counts as no expiry.
                val expiresAt = runCatching { OffsetDateTime.parse(summary.expiresAtUtc).toInstant() }.getOrNull()
                // A parsed expiry must lie strictly after the captured instant. An expiry equal to
                // now already counts as expired, so expiry 10:00Z against now 10:00Z returns
                // false.
                return expiresAt == null || expiresAt.isAfter(now)
            }
            22 -> {
                val worker = `$capture_0` as NotificationActionWorker
                val name = `$capture_1` as String
                val file = p0 as File
                worker.notificationCenter.handleSavedIncomingFile(file, name)
                return Unit
            }
            23 -> {
                val activity = `$capture_0` as ShareReceiverActivity
                val lease = `$capture_1` as ForegroundTransferLease
                val fraction = p0 as Float
                // The 0-to-1 fraction becomes a whole percent by truncation, so 0.456 gives 45 and
                // 0.999 still gives 99.
                LeaseHelper.updateLease(activity, activity.tokenStore, lease, (fraction * 100).toInt())
                return Unit
            }
            24 -> {
                val onChoose = `$capture_0` as Function2<Any?, Any?, Any?>
                val choice = `$capture_1` as ChooseTarget
                val device = p0 as CachedDevice
                // The device passed as the argument is paired with the imports of the captured
                // target.
                onChoose.invoke(device, choice.imports)
                return Unit
            }
            25 -> {
                val service = `$capture_0` as SyncForegroundService
                val intent = `$capture_1` as Intent
                val lease = p0 as ForegroundTransferLease
                // The percent is read from the captured intent's extra and defaults to 0 when
                // absent. The file name and direction come from the lease passed as the argument.
                service.updateProgress(lease.fileName, intent.getIntExtra(SyncForegroundService.EXTRA_PROGRESS, 0), lease.isUpload)
                return Unit
            }
            26 -> {
                val onSelect = `$capture_0` as Function1<Any?, Any?>
                val device = `$capture_1` as CachedDevice
                // The argument is ignored; only the captured device's id is forwarded.
                onSelect.invoke(device.deviceId)
                return Unit
            }
            27 -> {
                val failure = `$capture_0` as FailureResult
                val message = `$capture_1` as String?
                val state = p0 as ClipboardUiState
                // This is an exact string match, so any other code, including one with different
                // casing, leaves the repair prompt closed.
                val keyRepairRequired = failure.code == "local_key_repair_required"
                // A new state is returned rather than the old one being changed. The error becomes
                // the captured message, which may be null, the transferring flag is cleared, and
                // the repair prompt follows the failure code.
                return state.copy(
                    error = message,
                    isContactTransferring = false,
                    contactIdentityRepairPromptOpen = keyRepairRequired,
                )
            }
            28 -> {
                val owner = `$capture_0` as LifecycleOwner
                val viewModel = `$capture_1` as ContactsViewModel
                val observer = LifecycleCallbackAdapter(viewModel, 0)
                // The observer is attached before the effect object is built, so the caller always
                // gets back the same owner and observer that were registered.
                owner.lifecycle.addObserver(observer)
                return ClipboardDisposableEffect(2, owner, observer)
            }
            else -> {
                val viewModel = `$capture_0` as ContactsViewModel
                val state = `$capture_1` as MutableState<Any?>
                val folder = p0 as SharedFolder
                // Without a current session nothing is written and the state keeps its previous
                // value.
                val session = viewModel.currentSession()
                if (session != null) {
                    val role = folder.role
                    // Edit rights come from the ownership flag or from an Owner or Editor role.
                    // Any other role gives false unless isOwner is set.
                    val canEdit = folder.isOwner || role == FolderRole.Owner || role == FolderRole.Editor
                    val target = ExploringFolderTarget(session, folder.folderId, folder.displayName, canEdit)
                    state.value = target
                }
                return Unit
            }
        }
    }
}
