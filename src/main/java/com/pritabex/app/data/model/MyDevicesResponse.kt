package com.pritabex.app.data.model

data class MyDevicesResponse(
    val devices: List<MyDeviceInfo>,
)
