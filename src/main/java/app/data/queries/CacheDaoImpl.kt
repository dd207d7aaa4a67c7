/*
 * Implements the cached-file and contact-cache DAO interfaces on one Room database, and hands all
 * SQL execution to small callable helpers that receive this instance. The constructor's mode fills
 * the adapter fields with one of two sets of helpers, and the helpers reach back into those
 * fields. Every write passes a helper to CoroutinesRoom.execute with inTransaction set to true.
 * Every read acquires a pooled RoomSQLiteQuery, binds its arguments by position, and runs with
 * inTransaction false and a new CancellationSignal. The two multi-step operations run the
 * interface's default bodies inside withTransaction, so their steps share one transaction.
 */
package app.data.queries

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.withTransaction
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import b3.DaoStatementAdapter
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource

/**
 * Both DAO interfaces live here: mode 0 is the CachedFileDao, mode 1 the ContactsDao.
 */
@Suppress("UNCHECKED_CAST")
class CacheDaoImpl : CachedFileDao, ContactsDao {
    // The fields hold the DAO adapters built from the database; which adapter stands in which
    // field depends on the mode.
    @JvmField
    val database: Any
    @JvmField
    val contactAdapter: Any
    @JvmField
    val folderAdapter: Any
    @JvmField
    val inviteAdapter: Any
    @JvmField
    val metaAdapter: Any
    @JvmField
    val fileAdapter: Any
    @JvmField
    val fileQueryAdapter: Any
    @JvmField
    val contactQueryAdapter: Any
    @JvmField
    val snapshotWriter: Any

    // mode picks which of the two adapter sets is built
    constructor(database: AppDatabase_Impl, mode: Int) {
        // Only the value 1 selects the first branch, and any other value takes the else branch, so
        // a mode of 2 builds exactly the same adapters as 0.
        when (mode) {
            1 -> {
                // Both branches store the same AppDatabase_Impl argument as Any, so the casts back
                // to AppDatabase_Impl in every method cannot fail.
                this.database = database
                contactAdapter = StatementSqlProvider(database, 1)
                folderAdapter = StatementSqlProvider(database, 2)
                inviteAdapter = StatementSqlProvider(database, 3)
                metaAdapter = StatementSqlProvider(database, 4)
                // RowMapperSource fills the insertion slot and RowBinderSource the update slot of
                // Room's EntityUpsertionAdapter constructor, so an upsert first tries an insert
                // and falls back to an update when the insert hits a uniqueness conflict.
                snapshotWriter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 12), RowBinderSource(
                    database,
                    5
                )
                )
                // In this branch fileAdapter, fileQueryAdapter and contactQueryAdapter also hold
                // upsertion adapters, so the field names do not describe what each field stores.
                fileAdapter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 13), RowBinderSource(
                    database,
                    6
                )
                )
                fileQueryAdapter = EntityUpsertionAdapter<Any>(
                    RowMapperSource(database, 14),
                    RowBinderSource(database, 3)
                )

                contactQueryAdapter = EntityUpsertionAdapter<Any>(
                    RowMapperSource(database, 11),
                    RowBinderSource(database, 4)
                )
            }
            else -> {
                // This set fills the first seven fields with DaoStatementAdapter instances
                // numbered 21 to 27 and builds only snapshotWriter as an upsertion adapter.
                this.database = database
                contactAdapter = DaoStatementAdapter(database, 21)
                folderAdapter = DaoStatementAdapter(database, 22)
                inviteAdapter = DaoStatementAdapter(database, 23)
                metaAdapter = DaoStatementAdapter(database, 24)
                fileAdapter = DaoStatementAdapter(database, 25)
                fileQueryAdapter = DaoStatementAdapter(database, 26)
                contactQueryAdapter = DaoStatementAdapter(database, 27)
                // This snapshotWriter pair uses codes 8 and 2, not the 12 and 5 of the first
                // branch, so the two modes upsert through different sources.
                snapshotWriter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 8), RowBinderSource(database, 2))
            }
        }
    }

    /**
     * Writes run in a transaction. Reads run with a fresh CancellationSignal per call.
     */
    override suspend fun upsert(cachedFile: CachedFile) {
        // Passing true makes Room run the DbCallable inside a transaction on its write executor;
        // the call suspends until the callable finishes and rethrows any exception it raises.
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, DbCallable(3, this, cachedFile))
    }

    /**
     * The whole list goes to one callable, so all rows are written in a single transaction, and if
     * one row throws, the transaction is not marked successful and nothing from the list is kept.
     */
    override suspend fun upsertAll(files: List<CachedFile>) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, DbCallable(4, this, files))
    }

    /**
     * StringPairWriter takes fileId before ownerScope, the reverse of this method's parameter
     * order. Its trailing code (3 here, and 2, 1 and 0 in the mark methods below) is the only
     * thing that tells these four writes apart.
     */
    override suspend fun delete(ownerScope: String, fileId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, StringPairWriter(this, fileId, ownerScope, 3))
    }
    override suspend fun markDownloaded(ownerScope: String, fileId: String, localPath: String) {
        // UpdateByStrings takes fileId, localPath and ownerScope first and this last, an argument
        // order unlike StringPairWriter's, so swapping two of the strings would still compile but
        // write the wrong values.
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, UpdateByStrings(fileId, localPath, ownerScope, 0, this))
    }
    override suspend fun markLocalCopyMissing(ownerScope: String, fileId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, StringPairWriter(this, fileId, ownerScope, 2))
    }

    override suspend fun markLocallyDismissed(ownerScope: String, fileId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, StringPairWriter(this, fileId, ownerScope, 1))
    }
    override suspend fun markSeen(ownerScope: String, fileId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, StringPairWriter(this, fileId, ownerScope, 0))
    }
    override suspend fun dismissAll(ownerScope: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, DbCallable(2, this, ownerScope))
    }
    /**
     * Reads pass false for inTransaction and a fresh CancellationSignal, so cancelling the calling
     * coroutine also cancels the query. ORDER BY uploadedAtUtc DESC puts the newest upload first,
     * and deleted or locally dismissed rows are filtered out in SQL.
     */
    override suspend fun getInboxFiles(ownerScope: String): List<CachedFile> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT * FROM cached_files WHERE ownerScope = ? AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc DESC", 1).apply { bindString(1, ownerScope) }, 0)) as List<CachedFile>
    /**
     * The parameters arrive as fileId then ownerScope, but the SQL names ownerScope first, so
     * ownerScope binds to position 1 and fileId to 2; the second argument to acquire is the
     * placeholder count, 2 here.
     */
    override suspend fun getById(fileId: String, ownerScope: String): CachedFile? = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT * FROM cached_files WHERE ownerScope = ? AND id = ?", 2).apply { bindString(1, ownerScope); bindString(2, fileId) }, 1)) as CachedFile?
    override suspend fun getLocalPaths(ownerScope: String): List<String> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT localPath FROM cached_files WHERE ownerScope = ? AND localPath IS NOT NULL", 1).apply { bindString(1, ownerScope) }, 2)) as List<String>
    override suspend fun getDownloadedFiles(ownerScope: String): List<CachedFile> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT * FROM cached_files WHERE ownerScope = ? AND localPath IS NOT NULL", 1).apply { bindString(1, ownerScope) }, 3)) as List<CachedFile>
    /**
     * The SQL has no placeholder, so acquire gets an argument count of 0 and nothing is bound; the
     * single COUNT(*) cell comes back cast to Int.
     */
    override suspend fun countUnownedFiles(): Int = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM cached_files WHERE ownerScope = ''", 0), 4)) as Int
    /**
     * This count and getNewFileIds use the same WHERE clause, so with no write between the two
     * calls the count equals the size of that list for the same scope.
     */
    override suspend fun countNewFiles(ownerScope: String): Int = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0", 1).apply { bindString(1, ownerScope) }, 5)) as Int
    override suspend fun getNewFileIds(ownerScope: String): List<String> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT id FROM cached_files WHERE ownerScope = ? AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0", 1).apply { bindString(1, ownerScope) }, 6)) as List<String>
    /**
     * Unlike the inbox query, this one sorts by uploadedAtUtc ASC, oldest first: uploads at times
     * 100, 300 and 200 come back as 100, 200, 300.
     */
    override suspend fun getPendingDownloadIds(ownerScope: String): List<String> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), CachedFileQuery(this, RoomSQLiteQuery.acquire("SELECT id FROM cached_files WHERE ownerScope = ? AND isDownloaded = 0 AND isNew = 1 AND isDeleted = 0 AND locallyDismissed = 0 ORDER BY uploadedAtUtc ASC", 1).apply { bindString(1, ownerScope) }, 7)) as List<String>
    override suspend fun deleteAll() {
        // deleteAll binds no arguments and runs UnitTransaction with code 1 as a write in a
        // transaction, like the other writes.
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, UnitTransaction(this, 1))
    }
    /**
     * Sorting by COALESCE(nickname, displayName) uses the nickname when it is set and the display
     * name otherwise, compared without case: a contact with nickname "bob" and one with no
     * nickname and displayName "Alice" sort as Alice, then bob.
     */
    override suspend fun getContacts(accountId: String): List<CachedContact> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_cache WHERE ownerAccountId = ? AND status = 'active' ORDER BY COALESCE(nickname, displayName) COLLATE NOCASE ASC", 1).apply { bindString(1, accountId) }, 0)) as List<CachedContact>
    /**
     * This query orders rows exactly as getContacts does and differs only in the status literal,
     * so a contact whose status is neither 'active' nor 'blocked' appears in neither list.
     */
    override suspend fun getBlockedContacts(accountId: String): List<CachedContact> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_cache WHERE ownerAccountId = ? AND status = 'blocked' ORDER BY COALESCE(nickname, displayName) COLLATE NOCASE ASC", 1).apply { bindString(1, accountId) }, 1)) as List<CachedContact>
    /**
     * LIMIT 1 caps the result at one row even if several rows share the same owner and contact
     * ids.
     */
    override suspend fun getContact(accountId: String, contactUserId: String): CachedContact? = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_cache WHERE ownerAccountId = ? AND contactUserId = ? LIMIT 1", 2).apply { bindString(1, accountId); bindString(2, contactUserId) }, 2)) as CachedContact?
    override suspend fun getInvitations(accountId: String): List<CachedContactInvitation> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_invitation_cache WHERE ownerAccountId = ? ORDER BY createdAtUtc ASC", 1).apply { bindString(1, accountId) }, 3)) as List<CachedContactInvitation>
    /**
     * Folders sort by displayName alone, ignoring case, while the invitations above sort by
     * createdAtUtc ascending, oldest first.
     */
    override suspend fun getFolders(accountId: String): List<CachedContactFolder> = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_folder_cache WHERE ownerAccountId = ? ORDER BY displayName COLLATE NOCASE ASC", 1).apply { bindString(1, accountId) }, 4)) as List<CachedContactFolder>
    override suspend fun getMeta(accountId: String): ContactSnapshotMeta? = CoroutinesRoom.execute(database as AppDatabase_Impl, false, CancellationSignal(), ContactQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM contact_snapshot_meta WHERE ownerAccountId = ? LIMIT 1", 1).apply { bindString(1, accountId) }, 5)) as ContactSnapshotMeta?
    override suspend fun upsertContacts(contacts: List<CachedContact>) {
        // The three list upserts share ListWriteTask and differ only in the code 0, 1 or 2; each
        // list is written in one transaction.
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, ListWriteTask(this, contacts, 0))
    }
    override suspend fun upsertInvitations(invitations: List<CachedContactInvitation>) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, ListWriteTask(this, invitations, 1))
    }
    override suspend fun upsertFolders(folders: List<CachedContactFolder>) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, ListWriteTask(this, folders, 2))
    }
    override suspend fun upsertMeta(meta: ContactSnapshotMeta) {
        // The single meta row goes through DbCallable with code 10, the same helper class the file
        // upserts use with codes 3 and 4.
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, DbCallable(10, this, meta))
    }

    /**
     * super calls the ContactsDao interface's default body, and withTransaction makes every DAO
     * call inside it join one transaction, so the snapshot is replaced whole or, if any step
     * throws, not at all.
     */
    override suspend fun replaceSnapshot(ownerAccountId: String, contacts: List<CachedContact>, invitations: List<CachedContactInvitation>, folders: List<CachedContactFolder>, meta: ContactSnapshotMeta) {
        (database as AppDatabase_Impl).withTransaction { super.replaceSnapshot(ownerAccountId, contacts, invitations, folders, meta) }
    }
    /**
     * Each clear method hands the account id to KeyedDeleteTask with its own code from 0 to 3 and
     * runs in its own transaction; only clearAccount below adds a surrounding transaction.
     */
    override suspend fun clearContacts(ownerAccountId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, KeyedDeleteTask(this, ownerAccountId, 0))
    }
    override suspend fun clearInvitations(ownerAccountId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, KeyedDeleteTask(this, ownerAccountId, 1))
    }
    override suspend fun clearFolders(ownerAccountId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, KeyedDeleteTask(this, ownerAccountId, 2))
    }
    override suspend fun clearMeta(ownerAccountId: String) {
        CoroutinesRoom.execute(database as AppDatabase_Impl, true, KeyedDeleteTask(this, ownerAccountId, 3))
    }
    /**
     * As in replaceSnapshot, the interface's default body runs inside withTransaction, so its
     * steps commit together or roll back together.
     */
    override suspend fun clearAccount(ownerAccountId: String) {
        (database as AppDatabase_Impl).withTransaction { super.clearAccount(ownerAccountId) }
    }
}
