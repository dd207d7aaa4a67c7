package com.pritabex.app.data.model

/** Joins through an invite: the invite and its secret, and the joining device's identity and keys. */
data class ConsumeInviteRequest(
    val inviteId: String?,
    val secret: String?,
    val deviceId: String?,
    val deviceName: String?,
    val deviceType: String?,
    val devicePublicKey: String?,
    val sessionToken: String?,
    val installOrigin: String?,
    val e2eSigningPublicKey: String?,
)
