/*
 * Holds one manual transfer batch between a sender and receiver device, with its item count,
 * status and UTC timestamps as strings; only committedAtUtc is nullable.
 */
package com.pritabex.app.data.model

data class ManualTransferBatchDto(
    val id: String,
    val clientBatchId: String,
    val senderDeviceId: String,
    val receiverDeviceId: String,
    val itemCount: Int,
    val status: String,
    val createdAtUtc: String,
    val committedAtUtc: String?,
    val expiresAtUtc: String,
)
