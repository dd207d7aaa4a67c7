/*
 * Records sent transfers and commits received transfers in per-identity JSON state files located
 * by repository.stateFile. For a sent transfer it stores the operation id and admission digest
 * once, and later calls pass only if they produce the same record. For a received transfer it
 * checks that the inbox record is bound to this identity's account, key set and epoch. It then
 * either re-encodes a receipt already stored or verifies the file, syncs it, creates a receipt,
 * saves it into the record and returns its encoded header.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.model.ManualTransferDto
import app.clipboard.ManualTransferCrypto
import java.io.File
import java.io.RandomAccessFile

/**
 * Kind 0 records a sent transfer (input, state and target are the transfer, its context and its admission).
 * Any other kind commits a received transfer (input, state and target are its id, the E2E state and the file)
 * and returns the encoded receipt.
 */
internal class InboxTransferAction(
    private val repository: ManualTransferE2eRepository,
    private val localIdentity: Scope,
    private val input: Any,
    private val transferState: Any,
    private val target: Any,
    private val kind: Int,
) : suspend () -> Any {
    override suspend fun invoke(): Any = if (kind == 0) {
        val admission = target as ManualTransferAdmission
        val context = transferState as ManualTransferContext
        val id = (input as ManualTransferDto).id
        val path = repository.stateFile(localIdentity, "sent", id)
        val value = ManualTransferE2eRepository.Sent(context.operationId, admission.digest())
        // A repeat call with the same operation id and digest passes; a different pairing under
        // the same transfer id fails the require.
        if (path.isFile) {
            val stored: ManualTransferE2eRepository.Sent =
                this.repository.readLocalState(path, ManualTransferE2eRepository.Sent::class.java)
            ManualTransferCrypto.require("manual_e2e_transfer_id_reused", stored == value)
        } else {
            this.repository.writeJsonAtomically(path, value)
        }
        Unit
    } else {
        val state = transferState as ManualTransferE2eState
        val file = target as File
        val participant = input as String
        // The participant id is validated before it is used to locate the inbox state file.
        ManualTransferCrypto.validateParticipantId(participant)
        val path = repository.stateFile(localIdentity, "inbox", participant)
        var record: ManualTransferE2eRepository.Received =
            this.repository.readLocalState(path, ManualTransferE2eRepository.Received::class.java)
        val binding: ManualTransferContext = record.envelope.admission.context
        // When the binding names no device, the record must already be accepted; otherwise the
        // bound device must equal the local device.
        ManualTransferCrypto.require(
            "manual_e2e_receipt_binding_invalid",
            binding.receiverAccount == localIdentity.participant &&
                binding.receiverKeyHash == state.root.keySetHash &&
                binding.receiverEpoch == state.root.epoch &&
                (if (binding.receiverDevice.isEmpty()) record.accepted else binding.receiverDevice == localIdentity.device),
        )
        val existing = record.receipt
        // A stored receipt is returned without rechecking the file, so repeated commits give the
        // same receipt.
        if (existing != null) {
            this.repository.encodeJsonHeader(existing)
        } else {
            ManualTransferCrypto.require(
                "manual_e2e_native_commit_required",
                file.isFile &&
                    file.length() == record.manifest.length &&
                    this.repository.sha256File(file, localIdentity) == record.manifest.hash,
            )
            // Flushes the file's contents to storage before a receipt is written for it.
            RandomAccessFile(file, "rw").use { it.fd.sync() }
            this.repository.ensureSessionMatches(localIdentity)
            val value = this.repository.createReceipt(localIdentity, record, "receipt")
            // Saving the receipt into the record makes the next call take the stored-receipt
            // branch.
            this.repository.writeJsonAtomically(path, record.copy(receipt = value))
            this.repository.encodeJsonHeader(value)
        }
    }
}
