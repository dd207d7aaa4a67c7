/*
 * Holds a created invite's id, its expiry time as a UTC string, and its join URL.
 */
package com.pritabex.app.data.model

data class CreateAccountScopeInviteResponse(
    val inviteId: String,
    val expiresAtUtc: String,
    val joinUrl: String
)
