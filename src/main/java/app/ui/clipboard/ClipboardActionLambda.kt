/*
 * Private extension helpers for the clipboard, files and join screens. The two that edit the
 * encrypted offer history both hold the store's lock while they load the document for the current
 * time, change its item list and write it back. Each returns whether saveDocument succeeded. The
 * rest clear Compose state that no longer matches its source, wrap secure-share saves in a Result,
 * move a share-link handoff forward and cancel a pending rehome.
 */
package app.ui.clipboard

import app.clipboard.EncryptedHistoryStore
import com.pritabex.app.data.clipboard.ContactClipboardHistoryRecord
import com.pritabex.app.data.clipboard.ContactClipboardLocalSettlement
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.SecureShareImportMetadata
import app.clipboard3.ClipboardSessionIdentity
import app.ui.files.FilesViewModel
import app.ui.files.FilesSelection
import app.ui.files.ShareLinkHandoffState
import app.ui.files.ShareLinkHandoff
import app.auth.JoinViewModel
import app.auth.JoinUiState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// 30 days; offers older than this are not kept in the history.
private const val HISTORY_RETENTION_MS = 2_592_000_000L

private fun ClipboardViewModel.removeOfferRecord(
    owner: ClipboardSessionIdentity,
    offerId: String,
): Boolean {
    val store = historyStore
    val now = System.currentTimeMillis()
    synchronized(store.lock) {
        // A relay URL with no domain cannot match any record, so nothing is removed and false is
        // returned.
        val relayDomain = EncryptedHistoryStore.relayDomainOf(owner.relayUrl) ?: return false
        val document = store.loadDocument(now) ?: return false
        val record = document.items.firstOrNull {
            it.offerId == offerId &&
                it.relayDomain == relayDomain &&
                it.accountId.equals(owner.accountId, ignoreCase = true) &&
                it.deviceId == owner.deviceId
        } ?: return false
        val key = EncryptedHistoryStore.recordKey(record)
        // The entry file, the preview and the comment all share the record's key, so all three are
        // dropped before the shortened list is saved.
        store.entryFile(key).delete()
        val previews = document.previews.toMutableMap()
        previews.remove(key)
        val comments = document.comments.toMutableMap()
        comments.remove(key)
        return store.saveDocument(
            document.copy(items = document.items - record, previews = previews, comments = comments),
            now,
        )
    }
}

private fun ClipboardViewModel.saveSecureShareImport(metadata: SecureShareImportMetadata): Result<Unit> {
    return runCatching { secureShareRepository.save(metadata) }
}

private fun ClipboardViewModel.storeOfferRecord(
    owner: ClipboardSessionIdentity,
    offer: ContactClipboardOfferResponse,
): Boolean {
    val store = historyStore
    // A new record is always NotReceived, with an empty string field and a false flag. Its format
    // is clamped into 1..3, so a format of 7 is stored as 3.
    val record = ContactClipboardHistoryRecord(
        offer.relayDomain,
        owner.accountId,
        owner.deviceId,
        offer.recipientParticipantId,
        offer.offerId,
        offer.senderParticipantId,
        "",
        offer.envelopeDigest,
        offer.revision,
        offer.createdAtUnixMs,
        offer.format.coerceIn(1, 3),
        offer.bundleLength,
        ContactClipboardLocalSettlement.NotReceived,
        false,
    )
    val now = System.currentTimeMillis()
    synchronized(store.lock) {
        if (!EncryptedHistoryStore.isOwnedBy(owner, record) ||
            record.settlement != ContactClipboardLocalSettlement.NotReceived ||
            !EncryptedHistoryStore.isValid(record)
        ) return false
        val createdAt = record.createdAtUnixMs
        // The overflow test runs before the sum is formed. For example, with createdAt 1_000 the
        // offer can be stored until now reaches 2_592_001_000.
        if (createdAt < 0L ||
            createdAt > Long.MAX_VALUE - HISTORY_RETENTION_MS ||
            now >= createdAt + HISTORY_RETENTION_MS ||
            !store.isAvailable()
        ) return false
        val document = store.loadDocument(now) ?: return false
        // An offer that is already stored counts as success.
        if (document.items.any { EncryptedHistoryStore.isSameOffer(it, record) }) return true
        val items = document.items + record
        // The history is capped at 4096 entries. A full history rejects the new offer and keeps
        // the old ones.
        if (items.size > 4096) return false
        return store.saveDocument(document.copy(items = items), now)
    }
}

private fun MutableState<PendingJoinRequest?>.clearStalePendingRequest(
    activeId: State<String?>,
    requests: State<List<PendingJoinRequest>>,
) {
    // The pending request is cleared only when no request is active and its id no longer appears
    // in the current list.
    val pending = value ?: return
    if (activeId.value != null) return
    if (requests.value.none { it.joinRequestId == pending.joinRequestId }) {
        value = null
    }
}

private fun MutableState<FilesSelection?>.clearSelectionIfUnused(
    cached: CachedFile?,
    outbox: OutboxItem?,
) {
    // The selection stays while either the cached file or the outbox item still exists.
    if (value != null && cached == null && outbox == null) {
        value = null
    }
}

private fun FilesViewModel.saveSecureShareImportFile(metadata: SecureShareImportMetadata): Result<Unit> {
    return runCatching { secureShareRepository.save(metadata) }
}

private fun ShareLinkHandoff.tryLaunchHandoff(launch: (String) -> Boolean, onProceed: () -> Unit) {
    // The first state retries the launch; the states at positions 3 to 5 proceed directly.
    val fallbackReady = when (stateFlow.value.ordinal) {
        // Here the Boolean returned by tryLaunch decides whether onProceed runs.
        0 -> tryLaunch(ShareLinkHandoffState.ShareSheetLaunchFailed, launch)
        3, 4, 5 -> true
        else -> false
    }
    if (fallbackReady) onProceed()
}

private fun JoinViewModel.cancelRehome(active: State<Boolean>, onDone: () -> Unit) {
    // compareAndSet makes the cancel run only once. A second call finds signInBusy already false
    // and returns early.
    if (!active.value || !signInBusy.compareAndSet(true, false)) return
    tokenStore.invalidateOperations()
    collectJob?.cancel()
    collectJob = null
    rehomePending = false
    // The UI state is reset, and only deviceName is carried over.
    uiState.value = JoinUiState(deviceName = uiState.value.deviceName)
    onDone()
}

private fun s1.s_2.pruneRemovedItems(items: State<Set<r1.i_2>>, selected: SnapshotStateList<r1.i_2>) {
    // Entries that are in selected or in the set read through b() are skipped. Every other entry
    // is handed on one at a time.
    items.value.forEach { entry ->
        if (b().e.b.value.contains(entry) || entry in selected) return@forEach
        b().b(entry)
    }
}
