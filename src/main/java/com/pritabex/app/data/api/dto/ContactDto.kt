package com.pritabex.app.data.api.dto

/**
 * Every field is nullable and defaults to null, so a partial response still builds.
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

data class ContactSharedFolderDto(
    val folderId: String? = null,
    val displayName: String? = null,
    val role: String? = null,
    val membershipStatus: String? = null,
    val isOwner: Boolean? = null,
    val joinedAtUtc: String? = null
)

data class ContactAllowedActionsDto(
    val canCreateInvitation: Boolean? = null,
    val canRemoveContact: Boolean? = null,
    val canRenameContact: Boolean? = null,
    val canShareFolder: Boolean? = null
)

data class ConsumeContactInviteResponseDto(
    val status: String? = null
)
