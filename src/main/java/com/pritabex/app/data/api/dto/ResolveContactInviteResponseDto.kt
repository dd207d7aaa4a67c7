/*
 * Holds an invite-resolution reply: a required status, with inviteId and scope defaulting to null.
 */
package com.pritabex.app.data.api.dto

data class ResolveContactInviteResponseDto(
    val status: String,
    val inviteId: String? = null,
    val scope: String? = null,
)
