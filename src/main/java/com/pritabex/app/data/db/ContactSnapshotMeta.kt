package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per account: the revision and times of the last contacts snapshot and the actions the
 * server allowed with it.
 */
@Entity(tableName = "contact_snapshot_meta")
data class ContactSnapshotMeta(
    @PrimaryKey val ownerAccountId: String,
    val snapshotRevision: Long,
    val generatedAtUtc: String,
    val fetchedAtUtc: String,
    val canCreateInvitation: Boolean,
    val canRemoveContact: Boolean,
    val canRenameContact: Boolean,
    val canShareFolder: Boolean,
)
