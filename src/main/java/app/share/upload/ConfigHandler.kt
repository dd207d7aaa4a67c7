package app.share.upload

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.withTransaction
import app.data.queries.DeviceListQuery
import app.data.queries.StatementSqlProvider
import app.data.queries.UnitTransaction
import app.data.queries.UploadIntentStatementCallable
import b3.DaoStatementAdapter
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.ContactClipboardTrustDao
import com.pritabex.app.data.db.ContactClipboardTrustEntity

/**
 * The generated CachedDeviceDao (mode 3) and ContactClipboardTrustDao (mode 4); AppDatabase_Impl
 * builds one instance per mode, and each uses only its own DAO's methods.
 */
@Suppress("UNCHECKED_CAST")
class ConfigHandler(@JvmField val database: AppDatabase_Impl, @JvmField val mode: Int) : CachedDeviceDao, ContactClipboardTrustDao {
    @JvmField val upsertAdapter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 15), RowBinderSource(database, 7))
    @JvmField val statementAdapter = DaoStatementAdapter(database, 10)
    @JvmField val insertAdapter = DaoStatementAdapter(database, 8)
    @JvmField val updateStatement = StatementSqlProvider(database, 0)

    override suspend fun getAllForRefresh(): List<CachedDevice> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM cached_devices", 0)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), DeviceListQuery(this, query, 0)) as List<CachedDevice>
    }

    override suspend fun insertAll(devices: List<CachedDevice>) {
        CoroutinesRoom.execute(database, true, DbCallable(1, this, devices))
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(database, true, UnitTransaction(this, 0))
    }

    override suspend fun replaceAndReadForRefresh(devices: List<CachedDevice>): Pair<List<CachedDevice>, List<CachedDevice>> =
        database.withTransaction { super.replaceAndReadForRefresh(devices) }

    override suspend fun get(scopeId: String): ContactClipboardTrustEntity? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM contact_clipboard_trust WHERE scopeId = ? LIMIT 1", 1)
        query.bindString(1, scopeId)
        return CoroutinesRoom.execute(database, false, CancellationSignal(), DbCallable(9, this, query)) as ContactClipboardTrustEntity?
    }

    override suspend fun insert(entity: ContactClipboardTrustEntity): Long =
        CoroutinesRoom.execute(database, true, DbCallable(8, this, entity)) as Long

    override suspend fun updateIfRevision(scopeId: String, expectedRevision: Long, markerHash: String, payload: String, revision: Long, mac: String): Int =
        CoroutinesRoom.execute(database, true, UploadIntentStatementCallable(this, markerHash, payload, revision, mac, scopeId, expectedRevision)) as Int
}
