/*
 * Response that carries a new access token and refresh token for a device, along with optional
 * owner and device details.
 */
package com.pritabex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Expiry times are nullable UTC strings, and formatRelayUtcTimestamp can turn them into local
 * display text.
 */
data class AuthRefreshResponse(
    val deviceId: String,
    @SerializedName("ownerUserId")
    val ownerUserId: String?,
    val deviceName: String?,
    val platform: String?,
    val accessToken: String,
    val accessTokenExpiresAtUtc: String?,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String?,
)
