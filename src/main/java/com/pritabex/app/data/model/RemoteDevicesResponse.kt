package com.pritabex.app.data.model

data class RemoteDevicesResponse(
    val devices: List<RemoteDeviceInfo>,
)
