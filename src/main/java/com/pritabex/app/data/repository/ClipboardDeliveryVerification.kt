package com.pritabex.app.data.repository

/**
 * Pairs a delivery state with the recipients it covers.
 */
data class ClipboardDeliveryVerification(
    val state: DeliveryState,
    val recipients: List<String>,
)
