package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/**
 * What a device grant must be bound to before its keys are opened: the relay, the owning
 * participant, this device and its public key, the key set the grant carries and its grant epoch.
 */
class DeviceGrantContext(
    val relay: String,
    val participant: String,
    val deviceId: String,
    val devicePublic: ByteArray,
    val keys: ContactClipboardPublicKeySet,
    val timestamp: Long,
)
