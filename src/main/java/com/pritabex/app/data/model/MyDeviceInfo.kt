package com.pritabex.app.data.model

/**
 * A device belonging to the current user.
 */
data class MyDeviceInfo(
    val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean = false,
    val isOnline: Boolean = false,
    val clipboardEnabled: Boolean = true,
    /** Epoch-millisecond timestamp of the last change to [clipboardEnabled]. */
    val clipboardEnabledUpdatedMs: Long = 0L,
    val isServerAgent: Boolean = false,
    val e2eSupported: Boolean = false,
    val clipboardE2eSupported: Boolean = false,
    val clipboardE2eReady: Boolean = false,
    /** The device's E2E public key, if it has one. */
    val e2ePublicKey: String? = null,
    val hasContactKeyCustody: Boolean? = null,
    /** Capabilities advertised for this device. */
    val capabilities: List<String> = emptyList(),
    /** This device is the one currently running the app. */
    val isThisDevice: Boolean = false,
)
