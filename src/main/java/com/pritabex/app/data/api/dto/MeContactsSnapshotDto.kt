/*
 * Gathers one snapshot of contacts, incoming and outgoing invitations, shared folders, allowed
 * actions and the presence-sharing flag, tagged with a revision and generation time.
 */
package com.pritabex.app.data.api.dto

/**
 * Every field defaults to null, so an absent list differs from an empty one.
 */
data class MeContactsSnapshotDto(
    val snapshotRevision: Long? = null,
    val generatedAtUtc: String? = null,
    val capability: String? = null,
    val contacts: List<ContactDto>? = null,
    val incomingInvitations: List<ContactInvitationDto>? = null,
    val outgoingInvitations: List<ContactInvitationDto>? = null,
    val sharedFolders: List<ContactSharedFolderDto>? = null,
    val allowedActions: ContactAllowedActionsDto? = null,
    val sharePresence: Boolean? = null
)
