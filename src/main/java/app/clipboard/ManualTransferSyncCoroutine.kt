/*
 * Runs manual-transfer and clipboard work on the right dispatcher and under the repositories'
 * mutexes. Journal entries are applied on the main thread, while export and delivery hold the
 * repository mutex and run under the account handle. Offer sync captures the signed-in session
 * before the network call and rechecks it afterwards. It then verifies each offer's visible
 * metadata against its signed envelope and always releases the loaded account context. Reload
 * reads the snapshot and journal on IO, then publishes them for the session it loaded.
 */
package app.clipboard

import app.session.AccountHandle
import app.clipboard3.ClipboardSessionIdentity
import com.pritabex.app.data.repository.ManualTransferRepository
import app.clipboard3.SessionMismatchException
import app.ui.clipboard.ContactClipboardViewModel
import com.pritabex.app.data.clipboard.ContactClipboardApplyJournalEntry
import com.pritabex.app.data.clipboard.ContactClipboardLocalSettlement
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.AccountContext
import com.pritabex.app.data.repository.ApiResponseHelpers
import com.pritabex.app.data.repository.ApplyCallback
import com.pritabex.app.data.repository.ManualTransferRecovery
import com.pritabex.app.data.repository.ManualTransferBlockedOwner
import com.pritabex.app.data.repository.ManualTransferE2eRepository

import java.io.File
import java.util.Locale

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ManualTransferSyncCoroutine {

    /**
     * Returns whatever owner.applyJournalEntry returns. Inside the lambda the coroutineContext
     * parameter takes precedence over the scope's own, so the caller-supplied context is
     * forwarded, not the Main one.
     */
    suspend fun applyEntry(
        owner: ClipboardDecryptOutcome,
        entry: ContactClipboardApplyJournalEntry,
        coroutineContext: CoroutineContext,
        state: ManualTransferRepository,
        session: ClipboardSessionIdentity,
        holder: ApplyResultHolder,
        callback: ApplyCallback,
    ): Any? {
        // The journal entry is applied on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            owner.applyJournalEntry(
                entry,
                coroutineContext,
                state,
                session,
                holder,
                callback,
            )
        }
    }

    /**
     * Returns null without touching the repository when there is no handle, and also after any
     * non-cancellation failure of the export.
     */
    suspend fun exportFile(
        handle: AccountHandle?,
        repository: ManualTransferRepository,
        name: String,
    ): File? {
        val transferRepository = repository.transferRepository
        if (handle == null) {
            return null
        }
        // Activation runs outside the try, so a failure here propagates instead of triggering the
        // reset.
        transferRepository.activate(handle)
        return try {
            repository.mutex.withLock {
                repository.transferRepository.runInSession {
                    repository.writeExport(handle, name)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled export is neither reset nor reported as a
            // plain null.
            throw e
        } catch (e: Exception) {
            // Any other failure resets the repository under the same handle.
            transferRepository.withHandle(handle) { repository.resetExport() }
            null
        }
    }

    /**
     * Holding the queue mutex for the whole delivery serializes it with other work that takes the
     * same mutex. The Boolean is deliverTo's own result.
     */
    suspend fun deliver(
        queue: ManualTransferRecovery,
        handle: AccountHandle,
        owner: ManualTransferBlockedOwner,
    ): Boolean {
        return queue.mutex.withLock {
            queue.transferRepository.withHandle(handle) {
                queue.deliverTo(handle, owner)
            }
        }
    }

    suspend fun syncOffers(repository: ManualTransferE2eRepository): List<ManualTransferDto> {
        val state = repository.transferRepository
        // The session is captured before the request so a switch of account during the network
        // call can be detected afterwards.
        val ownerSnapshot = state.currentSession()
            ?: throw ClipboardSecurityException("manual_e2e_sign_in_required")
        val response = repository.api.getContactTransferOffers()
        state.checkSession(ownerSnapshot)
        if (!response.isSuccessful) {
            // The error body is closed before throwing so the unread response does not hold its
            // connection.
            response.errorBody()?.close()
            throw ClipboardSecurityException(
                ApiResponseHelpers.manualE2eStatusCode(response.code()),
            )
        }
        val rows = response.body()
            ?: throw ClipboardSecurityException("manual_e2e_control_invalid")

        val devices = repository.loadAccountContext(rows.isEmpty())
        try {
            // The account context must belong to the same session captured before the request, or
            // the whole sync fails.
            ManualTransferCrypto.require(
                "manual_e2e_session_changed",
                devices.session == ownerSnapshot,
            )
            repository.syncDevices(devices, rows.isNotEmpty())

            val mapped = ArrayList<ManualTransferDto>(rows.size)
            for (row in rows) {
                mapped.add(transferMetadata(repository, row, devices))
            }

            return mapped
        } finally {
            repository.release(devices)
        }
    }

    /**
     * Rejects the offer unless its plain fields agree with the signed admission, then replaces
     * length, hash and note with values from the verified manifest.
     */
    private suspend fun transferMetadata(
        repository: ManualTransferE2eRepository,
        dto: ManualTransferDto,
        context: AccountContext,
    ): ManualTransferDto {
        val envelope = dto.e2e ?: throw ClipboardSecurityException("manual_e2e_offer_envelope_required")
        val transferContext = envelope.admission.context
        // The offer's visible metadata has to match the signed admission.
        val matchesEnvelope = dto.e2eDigest == envelope.admission.digest() &&
            dto.counterpartUserId != null &&
            dto.originalFileName == transferContext.fileName &&
            dto.sizeBytes == envelope.admission.wireLength &&
            dto.contentHash?.lowercase(Locale.ROOT) == envelope.admission.wireHash &&
            dto.status == "pending"
        ManualTransferCrypto.require(
            "manual_e2e_transfer_metadata_changed",
            matchesEnvelope,
        )

        val manifest = repository.verifyOffer(
            context,
            dto.id,
            envelope,
            dto.counterpartUserId!!,
        ).manifest

        return dto.copy(
            length = manifest.length,
            hash = manifest.hash,
            note = manifest.note,
        )
    }

    suspend fun reload(viewModel: ContactClipboardViewModel, session: ClipboardSessionIdentity) {
        try {
            // Both loads run on IO, and only the in-memory update below runs on the caller's
            // dispatcher.
            val (history, items, nested) = withContext(Dispatchers.IO) {
                viewModel.loadSnapshot(session)
            }
            val (extraItems, primaryIds, secondaryIds) = nested
            val records = withContext(Dispatchers.IO) {
                viewModel.loadJournalRecords(session)
            }
            // Only journal entries settled as Received that are still pending are handed on as
            // received items.
            val received = records.filter {
                it.entry.settlement == ContactClipboardLocalSettlement.Received && it.pending
            }
            // A LinkedHashSet keeps the journal's order and drops repeated offer ids, so ids [a,
            // b, a] become {a, b}.
            val offerIds = records.mapTo(LinkedHashSet()) { it.entry.offerId }
            viewModel.activeSession = session
            viewModel.updateForSession(session) {
                viewModel.applyLoadedState(
                    history,
                    extraItems,
                    session,
                    primaryIds,
                    secondaryIds,
                    items,
                    received,
                    offerIds,
                )
            }
            // Items are restored only when the snapshot supplied them.
            if (extraItems != null) {
                viewModel.restoreItems(session, extraItems)
            }
        } catch (e: SessionMismatchException) {
            // A session change while loading discards the result.
        }
    }
}
