package com.pritabex.app.data.repository

/**
 * Delivery of a published clip to one recipient device.
 */
enum class DeliveryState {
    Pending,
    Delivered,
    Unconfirmed,
    Failed
}
