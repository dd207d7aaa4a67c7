/*
 * Wraps an optional revocation reason that defaults to null.
 */
package com.pritabex.app.data.model

data class DeviceRevokeRequest(
    val reason: String? = null
)
