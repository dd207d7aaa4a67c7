/*
 * Holds device link details; isAccountScopeInvite defaults to false when not given.
 */
package com.pritabex.app.data.model

data class DeviceLinkResponse(
    val authId: String,
    val secret: String,
    val code: String,
    val authUrl: String,
    val expiresAtUtc: String,
    val isAccountScopeInvite: Boolean = false
)
