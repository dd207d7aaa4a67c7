/*
 * Carries one registered device's identity, revocation flag, and access and refresh tokens, each
 * with an optional UTC expiry string.
 */
package com.pritabex.app.data.model

data class DeviceTokenInfo(
    val deviceId: String,
    val userId: String,
    val deviceName: String,
    val platform: String,
    val registeredAtUtc: String?,
    val lastSeenAtUtc: String?,
    val revoked: Boolean,
    val accessToken: String,
    val accessTokenExpiresAtUtc: String?,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String?,
)
