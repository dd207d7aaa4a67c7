package com.pritabex.app.data.model

/**
 * Reply to an account key envelope ack: the key version the relay recorded.
 */
data class AccountKeyEnvelopeAckResponse(
    val status: String,
    val keyVersion: Int
)
