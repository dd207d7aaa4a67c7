/*
 * Models the manifest of a transfer batch: its ids, revision, item counts, owner and device ids,
 * UTC times and status, plus its slots, and a page type for listing batches.
 */
package com.pritabex.app.data.model

/**
 * Times and status stay plain strings, so nothing here parses or checks them; senderDeviceName is
 * the only nullable field.
 */
data class ManualTransferBatchManifestV2(
    val protocolVersion: Int,
    val batchId: String,
    val clientBatchId: String,
    val manifestIdentity: String,
    val manifestRevision: Long,
    val originalItemCount: Int,
    val availableCount: Int,
    val ownerAccountId: String,
    val senderDeviceId: String,
    val senderDeviceName: String?,
    val receiverDeviceId: String,
    val createdAtUtc: String,
    val expiresAtUtc: String,
    val status: String,
    val slots: List<ManualTransferBatchSlotV2>
)

/** One page of sent batches; [nextAfterBatchId] is null on the last page. */
data class ManualTransferBatchPageV2(
    val batches: List<ManualTransferBatchManifestV2>,
    val nextAfterBatchId: String? = null,
)
