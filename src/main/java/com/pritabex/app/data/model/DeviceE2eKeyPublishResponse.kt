package com.pritabex.app.data.model

/** The published device key; [custodyProofRequired] asks for a custody proof next. */
data class DeviceE2eKeyPublishResponse(
    val status: String? = null,
    val deviceId: String? = null,
    val e2ePublicKey: String? = null,
    val keyRevision: Long? = null,
    val custodyProofRequired: Boolean? = null,
)
