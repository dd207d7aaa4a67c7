package com.pritabex.app.data.model

/**
 * The own devices a batch can be sent to, each with the capabilities it advertises.
 */
data class ManualTransferBatchTargetsResponse(
    val devices: List<MyDeviceInfo>
)
