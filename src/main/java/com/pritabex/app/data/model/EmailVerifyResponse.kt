/*
 * Holds the user id and tokens returned after verification; expiry times and device info may be
 * null.
 */
package com.pritabex.app.data.model

data class EmailVerifyResponse(
    val userId: String,
    val accessToken: String,
    val accessTokenExpiresAtUtc: String?,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String?,
    val device: DeviceTokenInfo?
)
