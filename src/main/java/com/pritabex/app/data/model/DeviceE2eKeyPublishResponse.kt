package com.pritabex.app.data.model

/**
 * Reply to a device key publish; custodyProofRequired asks the device to prove key custody.
 */
data class DeviceE2eKeyPublishResponse(
    val custodyProofRequired: Boolean = false
)
