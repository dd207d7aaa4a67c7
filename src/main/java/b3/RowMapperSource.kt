package b3

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.ShareLinkUploadIntent

/**
 * The plain INSERT half of each entity's upsert (8 cached_files, 11 contact_snapshot_meta,
 * 12 contact_cache, 13 contact_invitation_cache, 14 contact_folder_cache, 15 cached_devices,
 * 16 saved_clips, 17 outbox_items, 18 share_link_upload_intents), and two apply-journal statements
 * (28 update by revision, 29 delete).
 */
class RowMapperSource(database: RoomDatabase, @JvmField val kind: Int) : EntityInsertionAdapter<Any>(database) {
    public override fun createQuery(): String = when (kind) {
        8 -> insertSql("cached_files", CACHED_FILE_COLUMNS)
        11 -> insertSql("contact_snapshot_meta", SNAPSHOT_META_COLUMNS)
        12 -> insertSql("contact_cache", CONTACT_COLUMNS)
        13 -> insertSql("contact_invitation_cache", INVITATION_COLUMNS)
        14 -> insertSql("contact_folder_cache", FOLDER_COLUMNS)
        15 -> insertSql("cached_devices", DEVICE_COLUMNS)
        16 -> insertSql("saved_clips", SAVED_CLIP_COLUMNS)
        17 -> insertSql("outbox_items", OUTBOX_COLUMNS)
        18 -> insertSql("share_link_upload_intents", UPLOAD_INTENT_COLUMNS)
        28 -> "UPDATE contact_clipboard_apply_journal SET payload = ?, revision = ?, mac = ? WHERE operationId = ? AND revision = ?"
        else -> "DELETE FROM contact_clipboard_apply_journal WHERE operationId = ?"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: Any) {
        bindEntity(statement, entity)
    }
}

internal val CACHED_FILE_COLUMNS = listOf("id", "relativePath", "originalFileName", "size", "contentHash", "version", "uploadedAtUtc", "isDeleted", "folderId", "isDownloaded", "localPath", "isNew", "locallyDismissed", "ownerScope", "receiverDeviceId", "noteText")
internal val DEVICE_COLUMNS = listOf("deviceId", "deviceName", "platform", "lastSeenAtUtc", "isRevoked", "isCurrentDevice", "isOnline", "clipboardEnabled", "e2eSupported", "clipboardE2eSupported")
internal val OUTBOX_COLUMNS = listOf("fileRecordId", "relativePath", "originalFileName", "sizeBytes", "uploadedAtUtc", "ackCount", "deviceCount", "status", "bundleId", "targetDeviceId", "targetRecipientUserId", "localPath", "progressPercent", "errorMessage", "targetDeviceName", "deliveredAtUtc", "sourceUri", "locallyDismissed", "expiresAtUtc", "relayOutcome")
internal val SAVED_CLIP_COLUMNS = listOf("id", "title", "plainBody", "encryptedBody", "isProtected", "isFavorite", "createdAtUtc", "lastUsedAtUtc", "useCount", "userId")
internal val CONTACT_COLUMNS = listOf("ownerAccountId", "contactUserId", "displayName", "nickname", "status", "createdAtUtc", "acceptedAtUtc", "revision", "presenceState", "lastSeenBucket")
internal val INVITATION_COLUMNS = listOf("ownerAccountId", "id", "direction", "status", "counterpartUserId", "counterpartDisplayName", "createdAtUtc", "expiresAtUtc")
internal val FOLDER_COLUMNS = listOf("ownerAccountId", "folderId", "displayName", "role", "membershipStatus", "isOwner", "joinedAtUtc")
internal val SNAPSHOT_META_COLUMNS = listOf("ownerAccountId", "snapshotRevision", "generatedAtUtc", "fetchedAtUtc", "canCreateInvitation", "canRemoveContact", "canRenameContact", "canShareFolder")
internal val UPLOAD_INTENT_COLUMNS = listOf("operationId", "ownerAccountId", "contentHash", "fileName", "sizeBytes", "expiresInHours", "maxDownloads", "recipientEmail", "uploadId", "chunkSizeBytes", "totalChunks", "status", "createdAtUtc", "updatedAtUtc", "lastError")

internal fun insertSql(table: String, columns: List<String>, conflict: String = ""): String =
    "INSERT $conflict${if (conflict.isEmpty()) "" else " "}INTO `$table` (${columns.joinToString(",") { "`$it`" }}) VALUES (${columns.joinToString(",") { "?" }})"

/** Binds every column of the entity in its column order (positions 1..n); returns n. */
internal fun bindEntity(statement: SupportSQLiteStatement, entity: Any): Int {
    val values: List<Any?> = when (entity) {
        is CachedFile -> with(entity) { listOf(id, relativePath, originalFileName, size, contentHash, version, uploadedAtUtc, isDeleted, folderId, isDownloaded, localPath, isNew, locallyDismissed, ownerScope, receiverDeviceId, noteText) }
        is CachedDevice -> with(entity) { listOf(deviceId, deviceName, platform, lastSeenAtUtc, isRevoked, isCurrentDevice, isOnline, clipboardEnabled, e2eSupported, clipboardE2eSupported) }
        is OutboxItem -> with(entity) { listOf(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome) }
        is SavedClip -> with(entity) { listOf(id, title, plainBody, encryptedBody, isProtected, isFavorite, createdAtUtc, lastUsedAtUtc, useCount, userId) }
        is CachedContact -> with(entity) { listOf(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc, acceptedAtUtc, revision, presenceState, lastSeenBucket) }
        is CachedContactInvitation -> with(entity) { listOf(ownerAccountId, id, direction, status, counterpartUserId, counterpartDisplayName, createdAtUtc, expiresAtUtc) }
        is CachedContactFolder -> with(entity) { listOf(ownerAccountId, folderId, displayName, role, membershipStatus, isOwner, joinedAtUtc) }
        is ContactSnapshotMeta -> with(entity) { listOf(ownerAccountId, snapshotRevision, generatedAtUtc, fetchedAtUtc, canCreateInvitation, canRemoveContact, canRenameContact, canShareFolder) }
        is ShareLinkUploadIntent -> with(entity) { listOf(operationId, ownerAccountId, contentHash, fileName, sizeBytes, expiresInHours, maxDownloads, recipientEmail, uploadId, chunkSizeBytes, totalChunks, status, createdAtUtc, updatedAtUtc, lastError) }
        is com.pritabex.app.data.db.ContactClipboardTrustEntity -> with(entity) { listOf(scopeId, markerHash, payload, revision, mac) }
        is com.pritabex.app.data.db.ContactClipboardApplyJournalEntity -> with(entity) { listOf(operationId, payload, revision, mac) }
        else -> throw IllegalArgumentException("Not an entity of AppDatabase: ${entity.javaClass.name}")
    }
    values.forEachIndexed { index, value ->
        val position = index + 1
        when (value) {
            null -> statement.bindNull(position)
            is String -> statement.bindString(position, value)
            is Boolean -> statement.bindLong(position, if (value) 1L else 0L)
            is Int -> statement.bindLong(position, value.toLong())
            is Long -> statement.bindLong(position, value)
        }
    }
    return values.size
}
