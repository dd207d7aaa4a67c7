package com.pritabex.app.data.clipboard

/**
 * The capability route's reply: the protocol version and the lifetime profile it accepted, if any.
 */
data class ManualTransferLifetimeReply(
    val protocolVersion: Int,
    val selectedLifetimeProfile: String? = null,
)
