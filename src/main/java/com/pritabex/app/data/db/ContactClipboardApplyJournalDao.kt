package com.pritabex.app.data.db

import androidx.room.Dao

@Dao
interface ContactClipboardApplyJournalDao {
    suspend fun get(operationId: String): ContactClipboardApplyJournalEntity?

    /** Returns the new row id, or -1 when a row for the operation already exists. */
    suspend fun insert(entity: ContactClipboardApplyJournalEntity): Long

    /** Returns the number of rows written: 0 when the stored revision is not expectedRevision. */
    suspend fun updateIfRevision(
        operationId: String,
        expectedRevision: Long,
        payload: String,
        revision: Long,
        mac: String,
    ): Int

    suspend fun delete(operationId: String): Int
}
