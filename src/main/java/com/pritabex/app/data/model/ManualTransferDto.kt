/*
 * Holds one manual file transfer between a sender and a receiver device, with optional batch
 * position, note text and an end-to-end key envelope.
 */
package com.pritabex.app.data.model

import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

/**
 * Timestamps stay raw strings and no field is checked here, so a batchIndex within batchItemCount
 * is not guaranteed.
 */
data class ManualTransferDto(
    val id: String,
    val senderDeviceId: String,
    val senderDeviceName: String?,
    val receiverDeviceId: String,
    val receiverDeviceName: String?,
    val originalFileName: String,
    val sizeBytes: Long,
    val contentHash: String?,
    val status: String,
    val createdAtUtc: String,
    val downloadedAtUtc: String?,
    val expiresAtUtc: String,
    val senderDisplayName: String? = null,
    val recipientDisplayName: String? = null,
    val counterpartUserId: String? = null,
    val batchId: String? = null,
    val batchIndex: Int? = null,
    val batchItemCount: Int? = null,
    val noteText: String? = null,
    val e2e: ManualTransferKeyEnvelope? = null,
    val e2eDigest: String? = null,
)
