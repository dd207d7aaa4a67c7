/*
 * Holds a challenge id and a server public key; the expiry may be missing and then stays null.
 */
package com.pritabex.app.data.model

data class DeviceChallengeResponse(
    val challengeId: String,
    val serverPublicKey: String,
    val expiresAtUtc: String? = null,
)
