/*
 * Defines the Room row stored in the saved_clips table: one clip per string id, with optional
 * plain and encrypted bodies and usage counters.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_clips")
data class SavedClip(
    @PrimaryKey val id: String,
    val title: String,
    val plainBody: String?,
    val encryptedBody: String?,
    val isProtected: Boolean,
    val isFavorite: Boolean = false,
    val createdAtUtc: String,
    val lastUsedAtUtc: String? = null,
    val useCount: Int = 0,
    val userId: String = "",
)
