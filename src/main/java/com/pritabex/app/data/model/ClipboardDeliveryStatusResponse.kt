/*
 * Tracks whether an event reached a target; defaults to not applied.
 */
package com.pritabex.app.data.model

data class ClipboardDeliveryStatusResponse(
    val eventId: Long,
    val targetDeviceId: String,
    val applied: Boolean = false,
    val appliedAtUtc: String? = null,
    val appliedFormat: String? = null
)
