/*
 * Records one device's delivery state, with an optional applied time and format.
 */
package com.pritabex.app.data.repository

data class ClipboardRecipientDelivery(
    val deviceId: String,
    val state: DeliveryStatus,
    val appliedAtUtc: String? = null,
    val appliedFormat: String? = null,
)
