package com.pritabex.app.data.api.dto

/**
 * One contact of the contacts snapshot; every field defaults to null.
 */
data class ContactDto(
    val contactUserId: String? = null,
    val displayName: String? = null,
    val nickname: String? = null,
    val status: String? = null,
    val createdAtUtc: String? = null,
    val acceptedAtUtc: String? = null,
    val revision: Long? = null,
    val presence: ContactPresenceDto? = null
)
