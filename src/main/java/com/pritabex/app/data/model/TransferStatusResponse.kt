package com.pritabex.app.data.model

/** Delivery of one transfer record: how many of the folder's devices acknowledged it. */
data class TransferStatusResponse(
    val recordId: String? = null,
    val ackCount: Int = 0,
    val deviceCount: Int = 0,
    val acks: List<TransferAck> = emptyList(),
)
