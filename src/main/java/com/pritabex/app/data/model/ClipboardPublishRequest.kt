/*
 * Holds the values of one clipboard publish request, carrying either plain text or a base64
 * payload.
 */
package com.pritabex.app.data.model

/**
 * Only originDeviceId has no default, and every nullable field defaults to null.
 */
data class ClipboardPublishRequest(
    val originPlatform: String = "android",
    val originDeviceId: String,
    val contentType: String = "text/plain",
    val text: String? = null,
    val payloadBase64: String? = null,
    val encrypted: Boolean? = null,
    val clientEventId: String? = null,
    val keyVersion: Int? = null,
    val recipientDeviceIds: List<String>? = null,
    val saveToHistory: Boolean = true
)
