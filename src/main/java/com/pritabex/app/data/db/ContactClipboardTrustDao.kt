package com.pritabex.app.data.db

import androidx.room.Dao

@Dao
interface ContactClipboardTrustDao {
    suspend fun get(scopeId: String): ContactClipboardTrustEntity?

    /** Returns the new row id, or -1 when a row for the scope already exists. */
    suspend fun insert(entity: ContactClipboardTrustEntity): Long

    /** Returns the number of rows written: 0 when the stored revision is not expectedRevision. */
    suspend fun updateIfRevision(
        scopeId: String,
        expectedRevision: Long,
        markerHash: String,
        payload: String,
        revision: Long,
        mac: String,
    ): Int
}
