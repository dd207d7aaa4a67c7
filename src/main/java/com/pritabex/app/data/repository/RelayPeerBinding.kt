/*
 * Record that ties a device's public key and contact key set to a relay, a participant and an
 * issue time.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

class RelayPeerBinding(
    val relay: String,
    val participant: String,
    val deviceId: String,
    val devicePublic: ByteArray,
    val keys: ContactClipboardPublicKeySet,
    val issuedAt: Long
)
