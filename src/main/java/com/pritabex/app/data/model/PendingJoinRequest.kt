package com.pritabex.app.data.model

/**
 * A pending join request received from another device.
 */
data class PendingJoinRequest(
    val joinRequestId: String,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val joiningPlatform: String,
    val createdAtUtc: String,
    /** Joining device's E2E public key, if it sent one. */
    val joiningE2ePublicKey: String? = null,
)
