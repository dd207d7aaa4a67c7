package com.pritabex.app.data.model

/** The account's other devices that can receive a manual transfer batch. */
data class ManualTransferBatchTargetsResponse(
    val devices: List<MyDeviceInfo>,
)
