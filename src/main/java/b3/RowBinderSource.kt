package b3

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.ContactSnapshotMeta

/**
 * The UPDATE half of each entity's upsert: every column is written again, the row found by its
 * primary key (2 cached_files, 3 contact_folder_cache, 4 contact_snapshot_meta, 5 contact_cache,
 * 6 contact_invitation_cache, 7 cached_devices, 8 saved_clips, 9 outbox_items,
 * 10 share_link_upload_intents).
 */
class RowBinderSource(database: RoomDatabase, @JvmField val kind: Int) : EntityDeletionOrUpdateAdapter<Any>(database) {
    private val table: Pair<String, List<String>> = when (kind) {
        2 -> "cached_files" to CACHED_FILE_COLUMNS
        3 -> "contact_folder_cache" to FOLDER_COLUMNS
        4 -> "contact_snapshot_meta" to SNAPSHOT_META_COLUMNS
        5 -> "contact_cache" to CONTACT_COLUMNS
        6 -> "contact_invitation_cache" to INVITATION_COLUMNS
        7 -> "cached_devices" to DEVICE_COLUMNS
        8 -> "saved_clips" to SAVED_CLIP_COLUMNS
        9 -> "outbox_items" to OUTBOX_COLUMNS
        else -> "share_link_upload_intents" to UPLOAD_INTENT_COLUMNS
    }

    /** Primary-key columns of the table; composite keys are the account and the row's own id. */
    private val keyColumns: List<String> = when (kind) {
        3, 5, 6 -> table.second.take(2)
        else -> table.second.take(1)
    }

    public override fun createQuery(): String =
        "UPDATE OR ABORT `${table.first}` SET ${table.second.joinToString(",") { "`$it` = ?" }} WHERE ${keyColumns.joinToString(" AND ") { "`$it` = ?" }}"

    override fun bind(statement: SupportSQLiteStatement, entity: Any) {
        val count = bindEntity(statement, entity)
        val key: List<String> = when (entity) {
            is CachedContact -> listOf(entity.ownerAccountId, entity.contactUserId)
            is CachedContactInvitation -> listOf(entity.ownerAccountId, entity.id)
            is CachedContactFolder -> listOf(entity.ownerAccountId, entity.folderId)
            is ContactSnapshotMeta -> listOf(entity.ownerAccountId)
            else -> emptyList()
        }
        if (key.isNotEmpty()) {
            key.forEachIndexed { index, value -> statement.bindString(count + index + 1, value) }
        } else {
            // Single-column keys are the entity's first column, bound again after the SET values.
            val first = when (entity) {
                is com.pritabex.app.data.db.CachedFile -> entity.id
                is com.pritabex.app.data.db.CachedDevice -> entity.deviceId
                is com.pritabex.app.data.db.SavedClip -> entity.id
                is com.pritabex.app.data.db.OutboxItem -> entity.fileRecordId
                is com.pritabex.app.data.db.ShareLinkUploadIntent -> entity.operationId
                else -> throw IllegalArgumentException("Not an entity of AppDatabase: ${entity.javaClass.name}")
            }
            statement.bindString(count + 1, first)
        }
    }
}
