package com.pritabex.app.data.model

/** The newest clipboard event for this device, as returned by clipboard/latest. */
data class ClipboardLatestResponse(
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
    @Transient
    val sanitizedHtml: String? = null,
    @Transient
    val richFormatExpected: Boolean = false,
)
