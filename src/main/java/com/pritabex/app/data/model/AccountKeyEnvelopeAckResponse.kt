package com.pritabex.app.data.model

/** The relay's answer to an account key envelope ack. */
data class AccountKeyEnvelopeAckResponse(
    val status: String? = null,
    val keyVersion: Int? = null,
)
