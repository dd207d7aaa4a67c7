package com.pritabex.app.data.repository

/**
 * Delivery state of a clipboard send, overall and per recipient device. The order is fixed:
 * ClipboardSwitchMappings looks the constants up by ordinal.
 */
enum class DeliveryStatus { Idle, Sending, Delivered, Pending, Unconfirmed, Failed }
