/*
 * Describes the context of one file in a multi-file contact batch sent from one account to
 * another, and turns it into a canonical byte string plus its SHA-256 digest. canonicalBytes first
 * checks preconditions through the ensure and validate helpers, then joins the field encodings
 * under a label. hash only digests that output, so changing field order or encoding changes every
 * hash. Both methods recompute on each call and keep no state.
 */
package com.pritabex.app.data.clipboard

import app.clipboard.WireCodec.encodeString
import app.clipboard.WireCodec.encodeUint32
import app.clipboard.WireCodec.encodeUint64
import app.clipboard.WireCodec.ensure
import app.clipboard.WireCodec.labeledFields
import app.clipboard.WireCodec.parseHexDigest
import app.clipboard.WireCodec.sha256
import app.clipboard.WireCodec.toCanonicalBytes
import app.clipboard.WireCodec.validateBatchFilename
import app.clipboard.WireCodec.validateExpiry
import app.clipboard.WireCodec.validateIdentity
import app.clipboard.WireCodec.validateParticipantUuid
import app.clipboard.WireCodec.validateRelayDomain

data class ManualContactBatchContext(
    val version: Int,
    val relay: String,
    val operationId: String,
    val senderAccount: String,
    val senderDeviceBinding: String,
    val receiverAccount: String,
    val senderKeyId: String,
    val senderKeyHash: String,
    val senderEpoch: Long,
    val receiverKeyId: String,
    val receiverKeyHash: String,
    val receiverEpoch: Long,
    val receiverPublicHash: String,
    val clientBatchId: String,
    val batchIndex: Int,
    val batchCount: Int,
    val selectionIdentity: String,
    val relationshipPermissionGeneration: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val fileName: String
) {
    // Validates every field, then encodes them in a fixed order under the "context" domain.
    fun canonicalBytes(): ByteArray {
        // Only version 2 is accepted; any other value fails with the unsupported-version code
        // before anything is encoded.
        ensure("contact_batch_crypto_version_unsupported", version == 2)
        validateRelayDomain(relay)
        validateIdentity(operationId)
        validateIdentity(clientBatchId)
        // Both account ids and both key ids go through the same participant UUID check.
        listOf(senderAccount, receiverAccount, senderKeyId, receiverKeyId).forEach { validateParticipantUuid(it) }
        // A batch addressed to the sender's own account is rejected.
        ensure("contact_batch_recipient_invalid", senderAccount != receiverAccount)
        ensure(
            "contact_batch_key_epoch_invalid",
            senderEpoch > 0L && receiverEpoch > 0L && relationshipPermissionGeneration > 0L
        )
        // Example: batchCount 3 allows batchIndex 0, 1 or 2; a count of 1 or above 100 fails, as
        // does an index equal to the count.
        ensure(
            "contact_batch_count_invalid",
            batchCount in 2..100 && batchIndex in 0 until batchCount
        )
        validateExpiry(createdAt, expiresAt)
        validateBatchFilename(fileName)
        // Digest fields are parsed from hex and encoded as bytes, not text; reordering these
        // arguments changes the bytes and therefore the hash.
        return labeledFields("context",
            encodeUint32(version),
            encodeString(relay),
            encodeString(operationId),
            encodeString(senderAccount),
            toCanonicalBytes(parseHexDigest(senderDeviceBinding)),
            encodeString(receiverAccount),
            encodeString(senderKeyId),
            toCanonicalBytes(parseHexDigest(senderKeyHash)),
            encodeUint64(senderEpoch),
            encodeString(receiverKeyId),
            toCanonicalBytes(parseHexDigest(receiverKeyHash)),
            encodeUint64(receiverEpoch),
            toCanonicalBytes(parseHexDigest(receiverPublicHash)),
            encodeString(clientBatchId),
            encodeUint32(batchIndex),
            encodeUint32(batchCount),
            toCanonicalBytes(parseHexDigest(selectionIdentity)),
            encodeUint64(relationshipPermissionGeneration),
            encodeUint64(createdAt),
            encodeUint64(expiresAt),
            encodeString(fileName))
    }

    /**
     * Any check that stops canonicalBytes also stops hash before a digest is computed.
     */
    fun hash(): ByteArray = sha256(canonicalBytes())
}
