/*
 * Request body that sends a device ID together with its refresh token.
 */
package com.pritabex.app.data.model

data class AuthRefreshRequest(
    val deviceId: String,
    val refreshToken: String,
)
