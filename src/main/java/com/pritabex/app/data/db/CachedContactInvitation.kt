/*
 * Room entity caching contact invitations for each account; the same invitation id under two owner
 * accounts is stored as two separate rows.
 */
package com.pritabex.app.data.db

import androidx.room.Entity

@Entity(tableName = "contact_invitation_cache", primaryKeys = ["ownerAccountId", "id"])
data class CachedContactInvitation(
    val ownerAccountId: String,
    val id: String,
    val direction: String,
    val status: String,
    val counterpartUserId: String?,
    val counterpartDisplayName: String?,
    val createdAtUtc: String,
    val expiresAtUtc: String?,
)
