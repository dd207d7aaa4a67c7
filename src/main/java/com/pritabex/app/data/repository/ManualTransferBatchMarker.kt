package com.pritabex.app.data.repository

/**
 * A manual transfer batch as recorded in the bundle id of its outbox rows. Without a server batch
 * id the key is "batch:state:ownerScope:clientBatchId:itemCount" (with ":fresh" while the batch
 * awaits its first admission); once the relay has admitted it, the key is
 * "batch:state:ownerScope:serverBatchId:clientBatchId:itemCount". Records written before owner
 * scopes existed carry no scope part. [ManualTransferHelpers.parseBatchRecord] reads keys back.
 */
data class ManualTransferBatchMarker(
    val itemCount: Int,
    val state: String,
    val ownerScope: String,
    val clientBatchId: String,
    val serverBatchId: String? = null,
    val freshAdmission: Boolean = false,
) {
    fun buildKey(): String {
        val parts = mutableListOf("batch", state)
        if (ownerScope.isNotEmpty()) parts += ownerScope
        if (serverBatchId != null) parts += serverBatchId
        parts += clientBatchId
        parts += itemCount.toString()
        if (serverBatchId == null && freshAdmission) parts += "fresh"
        return parts.joinToString(":")
    }

    /** The same batch on its way to cancellation, bound to [serverBatchId] when the relay has one. */
    fun advance(serverBatchId: String?): ManualTransferBatchMarker =
        copy(state = "canceling", serverBatchId = serverBatchId)

    /** The same batch once the relay committed it. */
    fun asCommitted(): ManualTransferBatchMarker = copy(state = "committed")

    /** The same batch with its rows marked failing. */
    fun failedVariant(): ManualTransferBatchMarker = copy(state = "failing")

    /** A local terminal copy of the batch, no longer bound to a server batch. */
    fun terminate(): ManualTransferBatchMarker =
        copy(state = "terminal", serverBatchId = null, freshAdmission = false)

    /** The same batch bound to [serverBatchId]; the fresh-admission mark no longer applies. */
    fun withServerBatchId(serverBatchId: String?): ManualTransferBatchMarker =
        copy(serverBatchId = serverBatchId, freshAdmission = false)
}
