/*
 * Validates a manual transfer's account, device, key, batch, timing and file-name fields, then
 * turns them into one byte encoding and a SHA-256 digest of it. canonicalBytes runs every check
 * before it encodes anything, so only contexts that pass all checks are encoded. hash is built on
 * canonicalBytes, so hashing a context repeats the same checks. The ManualTransferCrypto helpers
 * write the encoding, and canonicalBytes sets the field order and each field's width.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.CryptoHelpers
import app.clipboard.ManualTransferCrypto.hexToBytes
import app.clipboard.ManualTransferCrypto.labelBytes
import app.clipboard.ManualTransferCrypto.labeledFields
import app.clipboard.ManualTransferCrypto.require
import app.clipboard.ManualTransferCrypto.sha256
import app.clipboard.ManualTransferCrypto.uint32Bytes
import app.clipboard.ManualTransferCrypto.uint64Bytes
import app.clipboard.ManualTransferCrypto.validateIdentity
import app.clipboard.ManualTransferCrypto.validateParticipantId

data class ManualTransferContext(
    val version: Int,
    val relay: String,
    val operationId: String,
    val senderAccount: String,
    val senderDeviceBinding: String,
    val receiverAccount: String,
    val receiverDevice: String,
    val senderKeyId: String,
    val senderKeyHash: String,
    val senderEpoch: Long,
    val receiverKeyId: String,
    val receiverKeyHash: String,
    val receiverEpoch: Long,
    val receiverPublicHash: String,
    val receiverKeyRevision: Long,
    val clientBatchId: String,
    val batchIndex: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val fileName: String,
) {
    // Validates every field, then encodes them in a fixed order under the "context" label.
    internal fun canonicalBytes(): ByteArray {
        require("manual_e2e_version_unsupported", version == 1)
        // relay must already equal what normalizeOrigin returns for it, so an unnormalized origin
        // is rejected rather than rewritten.
        require("manual_e2e_wrong_relay", CryptoHelpers.normalizeOrigin(relay) == relay)
        validateIdentity(operationId)
        validateParticipantId(senderAccount)
        validateParticipantId(receiverAccount)
        validateParticipantId(senderKeyId)
        validateParticipantId(receiverKeyId)
        // The decoded bytes are discarded, so these calls matter only in whether hexToBytes
        // accepts each string.
        hexToBytes(senderDeviceBinding)
        hexToBytes(senderKeyHash)
        hexToBytes(receiverKeyHash)
        hexToBytes(receiverPublicHash)
        require("manual_e2e_key_epoch_invalid", senderEpoch > 0L && receiverEpoch > 0L && receiverKeyRevision >= 0L)
        // An empty receiverDevice means a transfer to a different account with receiverKeyRevision
        // 0, while a named device means the sender's own account with a revision of at least 1.
        if (receiverDevice.isEmpty()) {
            require("manual_e2e_recipient_invalid", senderAccount != receiverAccount && receiverKeyRevision == 0L)
        } else {
            validateIdentity(receiverDevice)
            require("manual_e2e_recipient_invalid", senderAccount == receiverAccount && receiverKeyRevision > 0L)
        }
        // Without a batch id the index must be -1, and with one a named receiver device is also
        // required.
        if (clientBatchId.isEmpty()) require("manual_e2e_batch_invalid", batchIndex == -1)
        else {
            validateIdentity(clientBatchId)
            require("manual_e2e_batch_invalid", batchIndex in 0..9999 && receiverDevice.isNotEmpty())
        }
        // For example, createdAt 1000 allows expiresAt from 1001 up to 605800.
        require("manual_e2e_expiry_invalid", createdAt > 0L && expiresAt > createdAt && expiresAt - createdAt <= 604800L)
        // The first four bytes of the labelBytes output are dropped before the 1024 limit, so only
        // the remaining bytes of the name count against it.
        require("manual_e2e_filename_invalid", fileName.isNotEmpty() && fileName != "." && fileName != ".." && fileName.none { it in "/\\\u0000\r\n" } && labelBytes(fileName).let { it.copyOfRange(4, it.size).size <= 1024 })
        // The encoded batch field is batchIndex + 1, which maps -1 to 0 and 9999 to 10000, so the
        // unsigned 32-bit field never gets a negative value.
        return labeledFields(
            "context",
            uint32Bytes(version.toLong()),
            labelBytes(relay),
            labelBytes(operationId),
            labelBytes(senderAccount),
            labelBytes(senderDeviceBinding),
            labelBytes(receiverAccount),
            labelBytes(receiverDevice),
            labelBytes(senderKeyId),
            labelBytes(senderKeyHash),
            uint64Bytes(senderEpoch),
            labelBytes(receiverKeyId),
            labelBytes(receiverKeyHash),
            uint64Bytes(receiverEpoch),
            labelBytes(receiverPublicHash),
            uint64Bytes(receiverKeyRevision),
            labelBytes(clientBatchId),
            uint32Bytes(batchIndex + 1L),
            uint64Bytes(createdAt),
            uint64Bytes(expiresAt),
            labelBytes(fileName),
        )
    }

    /**
     * Because it calls canonicalBytes, hash fails on the same invalid contexts instead of
     * digesting them.
     */
    internal fun hash(): ByteArray = sha256(canonicalBytes())
}
