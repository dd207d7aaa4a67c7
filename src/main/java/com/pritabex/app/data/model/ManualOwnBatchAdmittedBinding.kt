/*
 * Models a relay's admitted binding for a manual own-device batch and a lookup result that may
 * carry one; the binding defaults to null, so a lookup can be built from the outcome string alone.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferRoot

/**
 * Holds the sender and recipient roots, the receiver's public key with its revision, and a status,
 * an expiry string and per-item entries.
 */
data class ManualOwnBatchAdmittedBinding(
    val apiVersion: Int,
    val relay: String,
    val batchId: String,
    val clientBatchId: String,
    val receiverDeviceId: String,
    val sender: ManualTransferRoot,
    val recipient: ManualTransferRoot,
    val receiverPublicKey: String,
    val receiverKeyRevision: Long,
    val status: String,
    val expiresAtUtc: String,
    val items: List<ManualOwnBatchAdmittedItem>
)

/** [outcome] is "found" when the relay holds an admitted binding for the batch. */
data class ManualOwnBatchAdmittedLookup(
    val outcome: String,
    val binding: ManualOwnBatchAdmittedBinding? = null,
)
