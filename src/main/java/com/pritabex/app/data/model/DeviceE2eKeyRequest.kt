/*
 * Sends a public key with four capability flags, each true unless the caller passes false.
 */
package com.pritabex.app.data.model

data class DeviceE2eKeyRequest(
    val e2ePublicKey: String,
    val clipboardE2eSupported: Boolean = true,
    val contactClipboardV2Supported: Boolean = true,
    val clipboardCommentSupported: Boolean = true,
    val tbeLineageSupported: Boolean = true,
)
