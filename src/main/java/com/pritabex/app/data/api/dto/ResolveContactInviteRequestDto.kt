/*
 * Pairs an invite id with its secret; both are required strings.
 */
package com.pritabex.app.data.api.dto

data class ResolveContactInviteRequestDto(
    val inviteId: String,
    val inviteSecret: String
)
