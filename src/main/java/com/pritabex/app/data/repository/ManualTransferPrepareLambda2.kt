/*
 * Rebuilds an earlier prepared manual end-to-end transfer for a queued outbox row from files on
 * disk, without encrypting anything again. It reads state.json from the row's outbox folder and
 * compares its stored binding hash with one recomputed from the current session and row. It then
 * validates the envelope, verifies its admission against the contact key set, and checks that
 * payload.tbm1 still matches the admitted length and hash. ensureSessionMatches runs at the start
 * and again before the result is built. Each require call carries the error code for its own
 * check.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.db.OutboxItem
import app.clipboard.ManualTransferCrypto
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class ManualTransferPrepareLambda2(
    private val owner: ManualTransferE2eRepository,
    private val context: Scope,
    private val item: OutboxItem,
    private val marker: ManualTransferBatchMarker,
    private val keySet: ContactClipboardPublicKeySet,
) {
    suspend operator fun invoke(): ManualTransferPrepared {
        owner.ensureSessionMatches(context)
        // The folder name comes from owner.sha256Base64Text of the fileRecordId, so each queued
        // row has its own folder under outbox.
        val batch = File(context.root, "outbox/" + owner.sha256Base64Text(item.fileRecordId))
        val stateFile = File(batch, "state.json")
        // The state file must exist before readLocalState parses it as Prepared.
        val encoded = ManualTransferCrypto.require(
            "manual_e2e_retry_state_unavailable",
            stateFile.isFile,
        ).let { owner.readLocalState(stateFile, ManualTransferE2eRepository.Prepared::class.java) }
        // For an id like queued_b_3 this yields 3. An id without a numeric tail gives null, and
        // that null still goes into the binding list.
        val batchIndex = item.fileRecordId.substringAfterLast('_').toIntOrNull()
        // Changing the list order, the fixed empty-string and null slots, or the "file" default
        // changes the hash, so it would no longer equal the stored binding.
        val boundContext = owner.gson.toJson(
            listOf(
                context.relay,
                context.participant,
                context.device,
                item.fileRecordId,
                (item.originalFileName ?: "file").trim(),
                item.targetDeviceId,
                "",
                null,
                marker.clientBatchId,
                batchIndex,
            ),
        ).toByteArray(Charsets.UTF_8).let(owner::sha256Base64)
        ManualTransferCrypto.require("manual_e2e_retry_binding_changed", encoded.binding == boundContext)
        val wireFile = File(batch, "payload.tbm1")
        val envelope = encoded.envelope
        val manifest = encoded.logical
        val now = owner.currentEpochSeconds()
        val checkCurrent = { owner.ensureSessionMatches(context) }
        envelope.validateManifest()
        val admission = envelope.admission
        // The admission is verified against the contact key set before its context is used in the
        // comparisons below.
        admission.verify(keySet)
        manifest.encode()
        val transferContext = admission.context
        val queuedIndex = item.fileRecordId.substringAfterLast('_').toIntOrNull()
        // This hex form is compared with both the sender and the receiver key-hash fields.
        val keyHash = ManualTransferCrypto.toHex(keySet.hash())
        // The admission must describe this queued row sent from and to our own account and key set.
        ManualTransferCrypto.require(
            "manual_e2e_retry_binding_changed",
            queuedIndex != null &&
                queuedIndex in 0 until marker.itemCount &&
                item.fileRecordId == "queued_${marker.clientBatchId}_$queuedIndex" &&
                transferContext.operationId == item.fileRecordId &&
                transferContext.clientBatchId == marker.clientBatchId &&
                transferContext.batchIndex == queuedIndex &&
                transferContext.relay == context.relay &&
                transferContext.senderAccount == context.participant &&
                transferContext.receiverAccount == context.participant &&
                transferContext.receiverDevice == item.targetDeviceId &&
                transferContext.senderDeviceBinding == ManualTransferCrypto.senderDeviceId(
                    context.relay,
                    context.participant,
                    context.device,
                    item.fileRecordId,
                ) &&
                transferContext.senderKeyId == keySet.keySetId &&
                transferContext.senderKeyHash == keyHash &&
                transferContext.receiverKeyId == keySet.keySetId &&
                transferContext.receiverKeyHash == keyHash &&
                transferContext.expiresAt > now &&
                transferContext.fileName == (item.originalFileName ?: "file").trim() &&
                manifest.length == item.sizeBytes && manifest.note == null,
        )
        // A symbolic link at the payload path is rejected. An I/O error counts as not ready, but
        // cancellation is rethrown so the coroutine still stops.
        val payloadReady = try {
            wireFile.isFile && !Files.isSymbolicLink(wireFile.toPath()) &&
                wireFile.length() == admission.wireLength &&
                owner.sha256File(wireFile, context) == admission.wireHash
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            false
        }
        ManualTransferCrypto.require("manual_e2e_retry_payload_unavailable", payloadReady)
        // The session is checked once more after the payload hash, which can take time, and before
        // the result is returned.
        owner.ensureSessionMatches(context)
        // The admission is encoded separately as a header, and the whole envelope is sent as a
        // JSON request body.
        return ManualTransferPrepared(
            wire = wireFile,
            envelope = encoded.envelope,
            logical = encoded.logical,
            admissionHeader = owner.encodeJsonHeader(encoded.envelope.admission),
            envelopeBody = owner.gson.toJson(encoded.envelope).toRequestBody("application/json".toMediaType()),
        )
    }
}
