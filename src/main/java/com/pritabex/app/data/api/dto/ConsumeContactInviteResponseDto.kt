package com.pritabex.app.data.api.dto

/**
 * Reply of a contact invite consume; "consumed", "accepted" and "ok" mean success.
 */
data class ConsumeContactInviteResponseDto(
    val status: String
)
