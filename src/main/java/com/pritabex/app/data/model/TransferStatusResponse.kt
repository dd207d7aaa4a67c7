package com.pritabex.app.data.model

/**
 * Delivery state of one transfer record: which devices have acknowledged it.
 */
data class TransferStatusResponse(
    val recordId: String?,
    val ackCount: Int,
    val deviceCount: Int,
    val acks: List<TransferAck>? = null
)
