/*
 * Returns the new invite's id, expiry and join URL; short code and scope may be null.
 */
package com.pritabex.app.data.api.dto

data class CreateContactInviteResponseDto(
    val inviteId: String,
    val expiresAtUtc: String,
    val joinUrl: String,
    val shortCode: String? = null,
    val scope: String? = null
)
