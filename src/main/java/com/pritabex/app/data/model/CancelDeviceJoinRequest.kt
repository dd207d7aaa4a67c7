/*
 * Pairs a device id with its poll token to cancel a join.
 */
package com.pritabex.app.data.model

data class CancelDeviceJoinRequest(
    val deviceId: String,
    val pollToken: String
)
