package app.data.queries

import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pritabex.app.data.db.AppDatabase_Impl

/**
 * Schema of AppDatabase version 17: creates, drops and validates the eleven tables of the entities.
 * Each column is written "name:TYPE", with a trailing '!' for NOT NULL.
 */
class AppDatabaseOpenHelperDelegate(private val database: AppDatabase_Impl) : RoomOpenHelper.Delegate(17) {

    companion object {
        private class Table(val name: String, val primaryKey: List<String>, val columns: List<String>, val indices: List<List<String>> = emptyList()) {
            private fun columnName(spec: String) = spec.substringBefore(':')
            private fun columnType(spec: String) = spec.substringAfter(':').removeSuffix("!")
            private fun notNull(spec: String) = spec.endsWith("!")
            private fun indexName(columns: List<String>) = "index_${name}_${columns.joinToString("_")}"

            fun createSql(): List<String> {
                val body = columns.joinToString(", ") { "`${columnName(it)}` ${columnType(it)}${if (notNull(it)) " NOT NULL" else ""}" }
                val key = primaryKey.joinToString(", ") { "`$it`" }
                return listOf("CREATE TABLE IF NOT EXISTS `$name` ($body, PRIMARY KEY($key))") + indices.map { index ->
                    "CREATE INDEX IF NOT EXISTS `${indexName(index)}` ON `$name` (${index.joinToString(", ") { "`$it`" }})"
                }
            }

            fun expected(): TableInfo {
                val columnInfo = HashMap<String, TableInfo.Column>()
                for (spec in columns) {
                    val column = columnName(spec)
                    columnInfo[column] = TableInfo.Column(column, columnType(spec), notNull(spec), primaryKey.indexOf(column) + 1, null, TableInfo.CREATED_FROM_ENTITY)
                }
                val indexInfo = indices.mapTo(HashSet()) { TableInfo.Index(indexName(it), false, it, it.map { "ASC" }) }
                return TableInfo(name, columnInfo, HashSet(), indexInfo)
            }
        }

        private val tables = listOf(
            Table(
                "cached_files", listOf("id"),
                listOf("id:TEXT!", "relativePath:TEXT", "originalFileName:TEXT", "size:INTEGER!", "contentHash:TEXT", "version:INTEGER!", "uploadedAtUtc:TEXT", "isDeleted:INTEGER!", "folderId:TEXT", "isDownloaded:INTEGER!", "localPath:TEXT", "isNew:INTEGER!", "locallyDismissed:INTEGER!", "ownerScope:TEXT!", "receiverDeviceId:TEXT", "noteText:TEXT"),
                listOf(listOf("folderId"), listOf("isDeleted"), listOf("ownerScope", "receiverDeviceId", "id"), listOf("ownerScope"), listOf("receiverDeviceId")),
            ),
            Table(
                "cached_devices", listOf("deviceId"),
                listOf("deviceId:TEXT!", "deviceName:TEXT", "platform:TEXT", "lastSeenAtUtc:TEXT", "isRevoked:INTEGER!", "isCurrentDevice:INTEGER!", "isOnline:INTEGER!", "clipboardEnabled:INTEGER!", "e2eSupported:INTEGER!", "clipboardE2eSupported:INTEGER!"),
            ),
            Table(
                "outbox_items", listOf("fileRecordId"),
                listOf("fileRecordId:TEXT!", "relativePath:TEXT", "originalFileName:TEXT", "sizeBytes:INTEGER!", "uploadedAtUtc:TEXT", "ackCount:INTEGER!", "deviceCount:INTEGER!", "status:TEXT!", "bundleId:TEXT", "targetDeviceId:TEXT", "targetRecipientUserId:TEXT", "localPath:TEXT", "progressPercent:INTEGER!", "errorMessage:TEXT", "targetDeviceName:TEXT", "deliveredAtUtc:TEXT", "sourceUri:TEXT", "locallyDismissed:INTEGER!", "expiresAtUtc:TEXT", "relayOutcome:TEXT!"),
            ),
            Table(
                "saved_clips", listOf("id"),
                listOf("id:TEXT!", "title:TEXT!", "plainBody:TEXT", "encryptedBody:TEXT", "isProtected:INTEGER!", "isFavorite:INTEGER!", "createdAtUtc:TEXT!", "lastUsedAtUtc:TEXT", "useCount:INTEGER!", "userId:TEXT!"),
            ),
            Table(
                "contact_cache", listOf("ownerAccountId", "contactUserId"),
                listOf("ownerAccountId:TEXT!", "contactUserId:TEXT!", "displayName:TEXT!", "nickname:TEXT", "status:TEXT!", "createdAtUtc:TEXT!", "acceptedAtUtc:TEXT", "revision:INTEGER!", "presenceState:TEXT!", "lastSeenBucket:TEXT"),
            ),
            Table(
                "contact_invitation_cache", listOf("ownerAccountId", "id"),
                listOf("ownerAccountId:TEXT!", "id:TEXT!", "direction:TEXT!", "status:TEXT!", "counterpartUserId:TEXT", "counterpartDisplayName:TEXT", "createdAtUtc:TEXT!", "expiresAtUtc:TEXT"),
            ),
            Table(
                "contact_folder_cache", listOf("ownerAccountId", "folderId"),
                listOf("ownerAccountId:TEXT!", "folderId:TEXT!", "displayName:TEXT!", "role:TEXT!", "membershipStatus:TEXT!", "isOwner:INTEGER!", "joinedAtUtc:TEXT"),
            ),
            Table(
                "contact_snapshot_meta", listOf("ownerAccountId"),
                listOf("ownerAccountId:TEXT!", "snapshotRevision:INTEGER!", "generatedAtUtc:TEXT!", "fetchedAtUtc:TEXT!", "canCreateInvitation:INTEGER!", "canRemoveContact:INTEGER!", "canRenameContact:INTEGER!", "canShareFolder:INTEGER!"),
            ),
            Table(
                "contact_clipboard_trust", listOf("scopeId"),
                listOf("scopeId:TEXT!", "markerHash:TEXT!", "payload:TEXT!", "revision:INTEGER!", "mac:TEXT!"),
            ),
            Table(
                "contact_clipboard_apply_journal", listOf("operationId"),
                listOf("operationId:TEXT!", "payload:TEXT!", "revision:INTEGER!", "mac:TEXT!"),
            ),
            Table(
                "share_link_upload_intents", listOf("operationId"),
                listOf("operationId:TEXT!", "ownerAccountId:TEXT!", "contentHash:TEXT!", "fileName:TEXT!", "sizeBytes:INTEGER!", "expiresInHours:INTEGER!", "maxDownloads:INTEGER", "recipientEmail:TEXT", "uploadId:TEXT", "chunkSizeBytes:INTEGER", "totalChunks:INTEGER", "status:TEXT!", "createdAtUtc:TEXT!", "updatedAtUtc:TEXT!", "lastError:TEXT"),
            ),
        )

        /** NOT NULL values for a column added to an older table: the entity's default, else 0 or ''. */
        private val addedColumnDefaults = mapOf(
            "cached_files.isNew" to "1", "cached_devices.clipboardEnabled" to "1",
            "outbox_items.status" to "'uploading'", "outbox_items.relayOutcome" to "'not_attempted'",
        )

        private fun addedColumnDefault(table: String, spec: String): String =
            addedColumnDefaults["$table.${spec.substringBefore(':')}"] ?: if (spec.contains(":TEXT")) "''" else "0"

        /**
         * Brings an older layout up to this schema: rows of a table kept under an earlier name move
         * to the current one, missing tables and indices are created and missing columns added.
         */
        fun upgradeSchema(db: SupportSQLiteDatabase, renamedTables: Map<String, Pair<String, Map<String, String>>>) {
            for ((oldName, target) in renamedTables) {
                val old = TableInfo.read(db, oldName)
                val table = tables.firstOrNull { it.name == target.first }
                if (old.columns.isEmpty() || table == null) continue
                if (TableInfo.read(db, table.name).columns.isEmpty()) table.createSql().forEach(db::execSQL)
                val oldColumnFor = target.second.entries.associate { (from, to) -> to to from }
                val values = table.columns.map { spec ->
                    val column = spec.substringBefore(':')
                    val source = oldColumnFor[column] ?: column
                    when {
                        source in old.columns -> "`$source`"
                        spec.endsWith("!") -> addedColumnDefault(table.name, spec)
                        else -> "NULL"
                    }
                }
                db.execSQL("INSERT OR REPLACE INTO `${table.name}` (${table.columns.joinToString(", ") { "`${it.substringBefore(':')}`" }}) SELECT ${values.joinToString(", ")} FROM `$oldName`")
                db.execSQL("DROP TABLE `$oldName`")
            }
            for (table in tables) {
                val existing = TableInfo.read(db, table.name)
                if (existing.columns.isEmpty()) {
                    table.createSql().forEach(db::execSQL)
                    continue
                }
                for (spec in table.columns) {
                    val column = spec.substringBefore(':')
                    if (column in existing.columns) continue
                    val type = spec.substringAfter(':').removeSuffix("!")
                    val constraint = if (spec.endsWith("!")) " NOT NULL DEFAULT ${addedColumnDefault(table.name, spec)}" else ""
                    db.execSQL("ALTER TABLE `${table.name}` ADD COLUMN `$column` $type$constraint")
                }
                table.createSql().drop(1).forEach(db::execSQL)
            }
        }
    }

    override fun createAllTables(db: SupportSQLiteDatabase) {
        tables.forEach { table -> table.createSql().forEach(db::execSQL) }
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd24cf14c1d041ed457c76b9dae2f624')")
    }

    override fun dropAllTables(db: SupportSQLiteDatabase) {
        tables.forEach { table -> db.execSQL("DROP TABLE IF EXISTS `${table.name}`") }
        database.dispatchDestructiveMigration(db)
    }

    override fun onCreate(db: SupportSQLiteDatabase) {
        database.dispatchCreate(db)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        database.dispatchOpen(db)
    }

    override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
    }

    override fun onPostMigrate(db: SupportSQLiteDatabase) {
    }

    /** Compares each table as found on disk with the entity it stands for. */
    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        for (table in tables) {
            val expected = table.expected()
            val existing = TableInfo.read(db, table.name)
            if (expected != existing) {
                return RoomOpenHelper.ValidationResult(false, "${table.name}.\n Expected:\n$expected\n Found:\n$existing")
            }
        }
        return RoomOpenHelper.ValidationResult(true, null)
    }
}
