package app.data.queries

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.SavedClipDao

/**
 * The generated SavedClipDao: each statement is built once per database; writes run in a transaction,
 * reads with a fresh CancellationSignal per call.
 */
@Suppress("UNCHECKED_CAST")
class SavedClipDaoImpl(@JvmField val database: AppDatabase_Impl) : SavedClipDao {
    @JvmField val markUsedStatement = StatementSqlProvider(database, 20)
    @JvmField val favoriteStatement = StatementSqlProvider(database, 21)
    @JvmField val deleteStatement = StatementSqlProvider(database, 22)
    @JvmField val deleteForOwnerStatement = StatementSqlProvider(database, 23)
    @JvmField val deleteAllStatement = StatementSqlProvider(database, 24)
    @JvmField val upsertAdapter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 16), RowBinderSource(database, 8))

    override suspend fun getAll(userId: String): List<SavedClip> {
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM saved_clips WHERE userId = ? ORDER BY isFavorite DESC, COALESCE(lastUsedAtUtc, createdAtUtc) DESC",
            1,
        )
        query.bindString(1, userId)
        val signal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, signal, SavedClipQuery(this, query, 0)) as List<SavedClip>
    }

    override suspend fun getById(id: String, userId: String): SavedClip? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM saved_clips WHERE id = ? AND userId = ?", 2)
        query.bindString(1, id)
        query.bindString(2, userId)
        val signal = CancellationSignal()
        return CoroutinesRoom.execute(database, false, signal, SavedClipQuery(this, query, 1)) as SavedClip?
    }

    override suspend fun upsert(clip: SavedClip) {
        CoroutinesRoom.execute(database, true, DbCallable(13, this, clip))
    }

    override suspend fun setFavorite(id: String, userId: String, favorite: Boolean) {
        CoroutinesRoom.execute(database, true, UpdateClipTask(this, favorite, id, userId))
    }

    override suspend fun markUsed(id: String, userId: String, ts: String) {
        CoroutinesRoom.execute(database, true, UpdateByStrings(ts, id, userId, 2, this))
    }

    override suspend fun delete(id: String, userId: String) {
        CoroutinesRoom.execute(database, true, BindAndRunTask(id, userId, 0, this))
    }

    override suspend fun deleteForOwner(userId: String) {
        CoroutinesRoom.execute(database, true, DbCallable(12, this, userId))
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(database, true, UnitTransaction(this, 2))
    }
}
