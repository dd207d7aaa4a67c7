package com.pritabex.app.data.model

/**
 * Joins this device through an invite; deviceType, sessionToken and installOrigin may be null.
 */
data class ConsumeInviteRequest(
    val inviteId: String?,
    val secret: String?,
    val deviceId: String,
    val deviceName: String,
    val deviceType: String?,
    val devicePublicKey: String,
    val sessionToken: String?,
    val installOrigin: String?,
    val e2eSigningPublicKey: String?
)
