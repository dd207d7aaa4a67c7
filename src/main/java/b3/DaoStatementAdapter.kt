package b3

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement

/**
 * Insert-if-absent adapters (8 contact_clipboard_trust, 9 contact_clipboard_apply_journal: the row
 * id, or -1 when the key exists) and the shared statements of the cached-file and cached-device
 * DAOs (10, 21 to 27). The cached-file updates take the file id first and the owner scope second.
 */
class DaoStatementAdapter(database: RoomDatabase, @JvmField val kind: Int) : EntityInsertionAdapter<Any>(database) {
    public override fun createQuery(): String = when (kind) {
        8 -> insertSql("contact_clipboard_trust", listOf("scopeId", "markerHash", "payload", "revision", "mac"), "OR IGNORE")
        9 -> insertSql("contact_clipboard_apply_journal", listOf("operationId", "payload", "revision", "mac"), "OR IGNORE")
        10 -> "DELETE FROM cached_devices"
        21 -> "UPDATE cached_files SET isDownloaded = 1, localPath = ?2 WHERE id = ?1 AND ownerScope = ?3"
        22 -> "UPDATE cached_files SET isNew = 0 WHERE id = ? AND ownerScope = ?"
        23 -> "UPDATE cached_files SET locallyDismissed = 1 WHERE id = ? AND ownerScope = ?"
        24 -> "UPDATE cached_files SET locallyDismissed = 1 WHERE ownerScope = ?"
        25 -> "UPDATE cached_files SET isDownloaded = 0, localPath = NULL WHERE id = ? AND ownerScope = ?"
        26 -> "DELETE FROM cached_files WHERE id = ? AND ownerScope = ?"
        else -> "DELETE FROM cached_files"
    }

    override fun bind(statement: SupportSQLiteStatement, entity: Any) {
        bindEntity(statement, entity)
    }
}
