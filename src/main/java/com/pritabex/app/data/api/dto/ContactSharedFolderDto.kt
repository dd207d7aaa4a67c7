package com.pritabex.app.data.api.dto

/**
 * One shared folder of the contacts snapshot; every field defaults to null.
 */
data class ContactSharedFolderDto(
    val folderId: String? = null,
    val displayName: String? = null,
    val role: String? = null,
    val membershipStatus: String? = null,
    val isOwner: Boolean? = null,
    val joinedAtUtc: String? = null
)
