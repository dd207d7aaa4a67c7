/*
 * Wraps the single invite code string to be resolved.
 */
package com.pritabex.app.data.api.dto

data class ResolveContactInviteCodeRequestDto(
    val code: String
)
