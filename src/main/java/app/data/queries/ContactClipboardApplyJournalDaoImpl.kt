package app.data.queries

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import b3.DaoStatementAdapter
import b3.DbCallable
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ContactClipboardApplyJournalDao
import com.pritabex.app.data.db.ContactClipboardApplyJournalEntity

/**
 * The generated ContactClipboardApplyJournalDao. AppDatabase_Impl sets all four fields when it
 * builds the DAO.
 */
class ContactClipboardApplyJournalDaoImpl : ContactClipboardApplyJournalDao {
    @JvmField var database: AppDatabase_Impl? = null
    @JvmField var insertAdapter: DaoStatementAdapter? = null
    @JvmField var updateStatement: SharedSQLiteStatement? = null
    @JvmField var deleteStatement: SharedSQLiteStatement? = null

    override suspend fun get(operationId: String): ContactClipboardApplyJournalEntity? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM contact_clipboard_apply_journal WHERE operationId = ? LIMIT 1", 1)
        query.bindString(1, operationId)
        return CoroutinesRoom.execute(database!!, false, CancellationSignal(), DbCallable(7, this, query)) as ContactClipboardApplyJournalEntity?
    }

    override suspend fun insert(entity: ContactClipboardApplyJournalEntity): Long =
        CoroutinesRoom.execute(database!!, true, DbCallable(5, this, entity)) as Long

    override suspend fun updateIfRevision(operationId: String, expectedRevision: Long, payload: String, revision: Long, mac: String): Int =
        CoroutinesRoom.execute(database!!, true, UploadIntentUpdateCallable(this, payload, revision, mac, operationId, expectedRevision)) as Int

    override suspend fun delete(operationId: String): Int =
        CoroutinesRoom.execute(database!!, true, DbCallable(6, this, operationId)) as Int
}
