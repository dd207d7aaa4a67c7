/*
 * Records an incoming manual transfer in the local inbox state. A replay check runs first under a
 * file lock keyed by sender account and operation id. Then any stored inbox entry for the transfer
 * id is read, and it must carry the same id and admission digest. The entry is rewritten
 * atomically, keeping earlier acceptance and receipt, and only after that write is the accept
 * requirement enforced.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import app.clipboard.ManualTransferCrypto

internal class ManualTransferReceiveSave(
    private val store: ManualTransferE2eRepository,
    private val root: Scope,
    private val context: ManualTransferContext,
    private val transferId: String,
    private val admission: ManualTransferAdmission,
    private val keyEnvelope: ManualTransferKeyEnvelope,
    private val manifest: ManualTransferEncryptedManifest,
    private val acceptRequired: Boolean,
) {
    suspend operator fun invoke(): ManualTransferE2eRepository.Received {
        store.withFileLock(
            root,
            "replay:${context.senderAccount}:${context.operationId}",
        ) {
            ManualTransferReplayCheck(store, root, context, transferId, admission, 1)()
        }
        val file = store.stateFile(root, "inbox", transferId)
        val existing = if (file.isFile) {
            store.readLocalState(file, ManualTransferE2eRepository.Received::class.java)
        } else {
            null
        }
        // A stored entry with a different id or admission digest means the transfer id is reused,
        // and require fails with that code; when no inbox file exists the check passes.
        ManualTransferCrypto.require(
            "manual_e2e_transfer_id_reused",
            existing == null || (
                existing.id == transferId &&
                    existing.envelope.admission.digest() == admission.digest()
                ),
        )
        val retained = ManualTransferE2eRepository.Received(
            id = transferId,
            envelope = keyEnvelope,
            manifest = manifest,
            accepted = existing?.accepted == true,
            receipt = existing?.receipt,
        )
        store.writeJsonAtomically(file, retained)
        // This runs after the write, so the entry stays saved even when acceptance is still
        // required and this call fails.
        ManualTransferCrypto.require(
            "manual_e2e_accept_required",
            !acceptRequired || context.receiverDevice.isNotEmpty() || retained.accepted,
        )
        return retained
    }
}
