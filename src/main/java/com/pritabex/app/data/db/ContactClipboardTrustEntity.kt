/*
 * Room entity keeping one trust row per unique scopeId, pairing a markerHash with payload,
 * revision and mac.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_clipboard_trust")
data class ContactClipboardTrustEntity(
    @PrimaryKey val scopeId: String,
    val markerHash: String,
    val payload: String,
    val revision: Long,
    val mac: String
)
