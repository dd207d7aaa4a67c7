/*
 * Holds a clipboard delivery status together with the delivery record for each recipient.
 */
package com.pritabex.app.data.repository

data class ClipboardDeliveryVerification(
    val state: DeliveryStatus,
    val recipients: List<ClipboardRecipientDelivery>,
)
