/*
 * Holds an account id, device id and device name together.
 */
package com.pritabex.app.data.repository

data class ContactInviteSession(
    val accountId: String,
    val deviceId: String,
    val deviceName: String,
)
