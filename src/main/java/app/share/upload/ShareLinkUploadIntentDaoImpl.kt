/*
 * Implements Room data access for share-link upload intents. Writes go through
 * CoroutinesRoom.execute with the transaction flag set, and reads run as cancellable queries
 * without it. markUploading, recordError and delete pass their arguments and this DAO to task
 * objects, and the Int each task returns becomes the method's result. findActive and
 * listActiveForAccount only see rows whose status is 'created' or 'uploading', newest updatedAtUtc
 * first.
 */
package app.share.upload

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import app.data.queries.BindAndRunTask
import app.data.queries.StatementSqlProvider
import app.data.queries.UpdateFourStrings
import app.data.queries.UploadIntentQuery
import app.data.queries.UploadStatusUpdate
import b3.DbCallable
import b3.RowBinderSource
import b3.RowMapperSource
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.db.ShareLinkUploadIntentDao

@Suppress("UNCHECKED_CAST")
class ShareLinkUploadIntentDaoImpl(
  @JvmField val database: AppDatabase_Impl,
) : ShareLinkUploadIntentDao {
  @JvmField val markUploadingStatement = StatementSqlProvider(database, 25)

  @JvmField val recordErrorStatement = StatementSqlProvider(database, 26)

  @JvmField val deleteStatement = StatementSqlProvider(database, 27)

  // Room's upsertion adapter tries an insert and falls back to an update when the primary key
  // conflicts; DbCallable runs the pair in one transaction.
  @JvmField val upsertAdapter = EntityUpsertionAdapter<Any>(RowMapperSource(database, 18), RowBinderSource(database, 10))

  /**
   * This is the only write whose task result is ignored, so callers get no row count.
   */
  override suspend fun upsert(intent: ShareLinkUploadIntent) {
    CoroutinesRoom.execute(database, true, DbCallable(14, this, intent))
  }

  /** Moves the intent to 'uploading' with its upload session; returns the rows changed. */
  override suspend fun markUploading(
    operationId: String,
    ownerAccountId: String,
    uploadId: String,
    chunkSizeBytes: Long,
    totalChunks: Int,
    updatedAt: String,
  ): Int = CoroutinesRoom.execute(database, true,
      UploadStatusUpdate(this, uploadId, chunkSizeBytes, totalChunks, updatedAt, operationId, ownerAccountId)) as Int

  /**
   * The task's result is cast straight to Int, so a task that produced anything else would throw
   * ClassCastException here. A 0 means no row was changed.
   */
  override suspend fun recordError(operationId: String, ownerAccountId: String, errorCode: String, updatedAt: String): Int =
      CoroutinesRoom.execute(database, true, UpdateFourStrings(this, errorCode, updatedAt, operationId, ownerAccountId)) as Int

  override suspend fun delete(operationId: String, ownerAccountId: String): Int =
      CoroutinesRoom.execute(database, true, BindAndRunTask(operationId, ownerAccountId, 1, this)) as Int

  override suspend fun findActive(
    ownerAccountId: String,
    sha256: String,
    fileName: String,
    sizeBytes: Long,
    expiresInHours: Int,
    downloadLimit: Int?,
    passwordHash: String?,
  ): ShareLinkUploadIntent? {
    // These locals rename the parameters to the columns they are bound against, so passwordHash is
    // compared with the recipientEmail column.
    val contentHash = sha256
    val maxDownloads = downloadLimit
    val recipientEmail = passwordHash
    // The statement has nine placeholders, so argumentCount must stay 9.
    val query = RoomSQLiteQuery.acquire(argumentCount = 9,
        query = "\n        SELECT * FROM share_link_upload_intents\n        WHERE ownerAccountId = ?\n          AND contentHash = ?\n          AND fileName = ?\n          AND sizeBytes = ?\n          AND expiresInHours = ?\n          AND ((maxDownloads IS NULL AND ? IS NULL) OR maxDownloads = ?)\n          AND ((recipientEmail IS NULL AND ? IS NULL) OR recipientEmail = ?)\n          AND status IN ('created', 'uploading')\n        ORDER BY updatedAtUtc DESC\n        LIMIT 1\n        ")
    query.bindString(1, ownerAccountId)
    query.bindString(2, contentHash)
    query.bindString(3, fileName)
    query.bindLong(4, sizeBytes)
    query.bindLong(5, expiresInHours.toLong())
    // Each optional filter is bound twice: once for the IS NULL check, once for the equality check.
    if (maxDownloads == null) {
      query.bindNull(6)
    } else {
      query.bindLong(6, maxDownloads.toLong())
    }
    if (maxDownloads == null) {
      query.bindNull(7)
    } else {
      query.bindLong(7, maxDownloads.toLong())
    }
    if (recipientEmail == null) {
      query.bindNull(8)
    } else {
      query.bindString(8, recipientEmail)
    }
    if (recipientEmail == null) {
      query.bindNull(9)
    } else {
      query.bindString(9, recipientEmail)
    }
    // With the signal, Room can abort the query if the calling coroutine is cancelled. Passing
    // false runs this read outside a transaction.
    val signal = CancellationSignal()
    // LIMIT 1 means at most one row comes back; null means no active intent matched every filter.
    return CoroutinesRoom.execute(database, false, signal, UploadIntentQuery(this, query, 0)) as ShareLinkUploadIntent?
  }

  override suspend fun listActiveForAccount(ownerAccountId: String, limit: Int): List<ShareLinkUploadIntent> {
    val query = RoomSQLiteQuery.acquire(argumentCount = 2,
        query = "\n        SELECT * FROM share_link_upload_intents\n        WHERE ownerAccountId = ?\n          AND status IN ('created', 'uploading')\n        ORDER BY updatedAtUtc DESC LIMIT ?\n        ")
    query.bindString(1, ownerAccountId)
    // In SQLite, a negative limit returns all matching rows and 0 returns an empty list.
    query.bindLong(2, limit.toLong())
    val signal = CancellationSignal()
    return CoroutinesRoom.execute(database, false, signal, UploadIntentQuery(this, query, 1)) as List<ShareLinkUploadIntent>
  }
}
