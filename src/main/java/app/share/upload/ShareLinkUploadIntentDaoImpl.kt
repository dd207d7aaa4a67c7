package app.share.upload

import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.pritabex.app.data.db.AppDatabase_Impl
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.db.ShareLinkUploadIntentDao
import java.util.concurrent.Callable

class ShareLinkUploadIntentDaoImpl(
  private val database: AppDatabase_Impl,
) : ShareLinkUploadIntentDao {
  private val markUploadingStatement = MarkUploadingStatement(database)

  private val recordErrorStatement = RecordErrorStatement(database)

  private val deleteStatement = DeleteShareLinkUploadIntentStatement(database)

  private val upsertionAdapter = EntityUpsertionAdapter<ShareLinkUploadIntent>(
      ShareLinkUploadIntentInsertionAdapter(database),
      ShareLinkUploadIntentUpdateAdapter(database))

  override suspend fun upsert(intent: ShareLinkUploadIntent): Unit = CoroutinesRoom.execute(database, true,
      Callable<Unit> {
        database.beginTransaction()
        try {
          // Room's upsertion adapter tries an insert and falls back to an update when a unique
          // constraint conflicts. The transaction makes that pair atomic.
          upsertionAdapter.upsert(intent)
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        Unit
      })

  override suspend fun markUploading(
    ownerAccountId: String,
    contentHash: String,
    uploadId: String,
    updatedAtUtc: Long,
    expiresAtUtc: Int,
    requestHash: String,
  ): Unit = CoroutinesRoom.execute(database, true, Callable<Unit> {
    val statement = markUploadingStatement.acquire()
    // Indexes follow the placeholders in the prepared SQL: updated values first (1-4), then the
    // owner/hash key (5-6). Reordering these calls binds values to the wrong columns.
    statement.bindString(1, uploadId)
    statement.bindLong(2, updatedAtUtc)
    // The Int is widened because SQLite binds integers only as 64-bit longs.
    statement.bindLong(3, expiresAtUtc.toLong())
    statement.bindString(4, requestHash)
    statement.bindString(5, ownerAccountId)
    statement.bindString(6, contentHash)
    try {
      database.beginTransaction()
      try {
        statement.executeUpdateDelete()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    } finally {
      // Release sits in the outer finally, so the pooled statement is returned even when the
      // update or the transaction throws.
      markUploadingStatement.release(statement)
    }
    Unit
  })

  override suspend fun recordError(
    ownerAccountId: String,
    contentHash: String,
    lastErrorCode: String?,
    lastErrorMessage: String?,
  ): Unit = CoroutinesRoom.execute(database, true, Callable<Unit> {
    val statement = recordErrorStatement.acquire()
    // Null is bound explicitly so placeholders 3 and 4 keep their positions.
    if (lastErrorCode == null) {
      statement.bindNull(1)
    } else {
      statement.bindString(1, lastErrorCode)
    }
    if (lastErrorMessage == null) {
      statement.bindNull(2)
    } else {
      statement.bindString(2, lastErrorMessage)
    }
    statement.bindString(3, ownerAccountId)
    statement.bindString(4, contentHash)
    try {
      database.beginTransaction()
      try {
        statement.executeUpdateDelete()
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    } finally {
      recordErrorStatement.release(statement)
    }
    Unit
  })

  override suspend fun delete(ownerAccountId: String, contentHash: String) {
    CoroutinesRoom.execute(database, true, Callable<Unit> {
      val statement = deleteStatement.acquire()
      statement.bindString(1, ownerAccountId)
      statement.bindString(2, contentHash)
      try {
        database.beginTransaction()
        try {
          // Deleting a key with no matching row changes nothing and does not throw.
          statement.executeUpdateDelete()
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
      } finally {
        deleteStatement.release(statement)
      }
      Unit
    })
  }

  override suspend fun findActive(
    ownerAccountId: String,
    contentHash: String,
    fileName: String,
    sizeBytes: Long,
    expiresInHours: Int,
    maxDownloads: Int?,
    recipientEmail: String?,
  ): ShareLinkUploadIntent? {
    // SQL `=` never matches NULL, so each optional filter also needs the `IS NULL` branch for a
    // null argument to match rows stored as NULL. Only 'created' or 'uploading' rows count, and
    // LIMIT 1 after the DESC sort returns the most recently updated match.
    val query = RoomSQLiteQuery.acquire(9,
        "\n        SELECT * FROM share_link_upload_intents\n        WHERE ownerAccountId = ?\n          AND contentHash = ?\n          AND fileName = ?\n          AND sizeBytes = ?\n          AND expiresInHours = ?\n          AND ((maxDownloads IS NULL AND ? IS NULL) OR maxDownloads = ?)\n          AND ((recipientEmail IS NULL AND ? IS NULL) OR recipientEmail = ?)\n          AND status IN ('created', 'uploading')\n        ORDER BY updatedAtUtc DESC\n        LIMIT 1\n        ")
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
    // Coroutine cancellation fires this signal, which aborts the running query.
    val signal = CancellationSignal()
    return CoroutinesRoom.execute(database, false, signal, Callable<ShareLinkUploadIntent?> {
      val cursor = DBUtil.query(database, query, false, null)
      try {
        if (cursor.moveToFirst()) readShareLinkUploadIntent(cursor) else null
      } finally {
        cursor.close()
        // The query object is pooled, so it is released only after the cursor that reads from it
        // is closed.
        query.release()
      }
    })
  }

  override suspend fun listActiveForAccount(ownerAccountId: String, limit: Int): List<ShareLinkUploadIntent> {
    val query = RoomSQLiteQuery.acquire(2,
        "\n        SELECT * FROM share_link_upload_intents\n        WHERE ownerAccountId = ?\n          AND status IN ('created', 'uploading')\n        ORDER BY updatedAtUtc DESC LIMIT ?\n        ")
    query.bindString(1, ownerAccountId)
    // In SQLite, a negative LIMIT means no bound, and zero yields an empty list.
    query.bindLong(2, limit.toLong())
    val signal = CancellationSignal()
    return CoroutinesRoom.execute(database, false, signal, Callable<List<ShareLinkUploadIntent>> {
      val cursor = DBUtil.query(database, query, false, null)
      try {
        val result = ArrayList<ShareLinkUploadIntent>(cursor.count)
        while (cursor.moveToNext()) {
          result.add(readShareLinkUploadIntent(cursor))
        }
        result
      } finally {
        cursor.close()
        query.release()
      }
    })
  }
}
