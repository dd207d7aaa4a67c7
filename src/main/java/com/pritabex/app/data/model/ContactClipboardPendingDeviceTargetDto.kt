/*
 * Holds one target device's id together with its end-to-end public key, both as strings.
 */
package com.pritabex.app.data.model

data class ContactClipboardPendingDeviceTargetDto(
    val deviceId: String,
    val e2ePublicKey: String
)
