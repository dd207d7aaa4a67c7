/*
 * Holds a status string and a join request id; the device id may be null.
 */
package com.pritabex.app.data.model

data class DeviceJoinDecisionResponse(
    val status: String,
    val joinRequestId: String,
    val deviceId: String? = null,
)
