/*
 * Describes a new manual transfer batch: client batch id, receiver device and manifest items, with
 * itemCount held apart from the list.
 */
package com.pritabex.app.data.model

data class ManualTransferBatchCreateRequest(
    val clientBatchId: String,
    val receiverDeviceId: String,
    val itemCount: Int,
    val items: List<ManualTransferBatchManifestItem>
)
