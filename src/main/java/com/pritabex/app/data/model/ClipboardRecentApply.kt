/*
 * Holds one record of a clipboard event applied on a receiving device.
 */
package com.pritabex.app.data.model

data class ClipboardRecentApply(
    val eventId: Long,
    val receiverPlatform: String?,
    val receiverDeviceId: String?,
    val contentType: String?,
    val appliedAtUtc: String?
)
