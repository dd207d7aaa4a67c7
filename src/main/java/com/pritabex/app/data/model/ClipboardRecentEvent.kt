/*
 * Holds one recent clipboard event: its text or base64 payload with their lengths, origin and
 * creation time, plus the key version, recipients, delivery and history flags, and a nullable
 * note.
 */
package com.pritabex.app.data.model

data class ClipboardRecentEvent(
    val id: Long,
    val originPlatform: String?,
    val originDeviceId: String?,
    val contentType: String?,
    val text: String?,
    val textPreview: String?,
    val textLength: Int,
    val payloadBase64Length: Int,
    val createdAtUtc: String?,
    val payloadBase64: String? = null,
    val clientEventId: String? = null,
    val keyVersion: Int = 0,
    val recipientDeviceIds: List<String> = emptyList(),
    val deliveryWindowOpen: Boolean? = null,
    val saveToHistory: Boolean? = null,
    val encrypted: Boolean = false,
    val note: ClipboardRecentNote? = null,
    @Transient
    val sanitizedHtml: String? = null,
    @Transient
    val richFormatExpected: Boolean = false,
    @Transient
    val noteText: String? = null
)
