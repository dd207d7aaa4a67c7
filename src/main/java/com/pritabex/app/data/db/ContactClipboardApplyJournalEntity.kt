/*
 * Room entity storing one journal row per unique operationId, with its payload, revision and mac.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact_clipboard_apply_journal")
data class ContactClipboardApplyJournalEntity(
    @PrimaryKey val operationId: String,
    val payload: String,
    val revision: Long,
    val mac: String
)
