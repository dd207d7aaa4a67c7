package com.pritabex.app.data.model

/**
 * The newest clipboard event for this device. sanitizedHtml, richFormatExpected and noteText are
 * filled in on the phone after decryption and are never read from the relay.
 */
data class ClipboardLatestResponse(
    val id: Long,
    val originPlatform: String?,
    val originDeviceId: String?,
    val contentType: String?,
    val text: String?,
    val payloadBase64: String? = null,
    val createdAtUtc: String? = null,
    val clientEventId: String? = null,
    val keyVersion: Int = 0,
    val recipientDeviceIds: List<String> = emptyList(),
    val saveToHistory: Boolean? = null,
    val encrypted: Boolean = false,
    @Transient
    val sanitizedHtml: String? = null,
    @Transient
    val richFormatExpected: Boolean = false,
    @Transient
    val noteText: String? = null
)
