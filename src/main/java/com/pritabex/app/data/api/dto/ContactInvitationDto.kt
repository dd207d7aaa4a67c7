/*
 * Holds one contact invitation. Every field is nullable with a null default, so any subset can be
 * set, and the timestamps are kept as plain strings.
 */
package com.pritabex.app.data.api.dto

data class ContactInvitationDto(
    val id: String? = null,
    val direction: String? = null,
    val status: String? = null,
    val counterpartUserId: String? = null,
    val counterpartDisplayName: String? = null,
    val createdAtUtc: String? = null,
    val expiresAtUtc: String? = null,
)
