/*
 * Holds one cached contact row per owner account and contact user, since the two ids form the
 * composite primary key of contact_cache.
 */
package com.pritabex.app.data.db

import androidx.room.Entity

@Entity(tableName = "contact_cache", primaryKeys = ["ownerAccountId", "contactUserId"])
data class CachedContact(
    val ownerAccountId: String,
    val contactUserId: String,
    val displayName: String,
    val nickname: String?,
    val status: String,
    val createdAtUtc: String,
    val acceptedAtUtc: String?,
    val revision: Long,
    val presenceState: String,
    val lastSeenBucket: String?,
)
