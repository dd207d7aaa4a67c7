/*
 * Models one indexed slot of a batch: optional file details, a state string with its revision, and
 * an optional note and key envelope.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

/**
 * Only index, state and stateRevision are required; every other field may be null.
 */
data class ManualTransferBatchSlotV2(
    val index: Int,
    val transferId: String?,
    val fileName: String?,
    val sizeBytes: Long?,
    val contentHash: String?,
    val state: String,
    val stateRevision: Long,
    val noteText: String? = null,
    val e2e: ManualTransferKeyEnvelope? = null,
    val e2eDigest: String? = null
)
