package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Data-access object for `saved_clips`. Every read and mutation of a single
 * account's rows filters on `userId`, so a clip stored for one account
 * is not returned or changed for any other account.
 */
@Dao
interface SavedClipDao {

    /**
     * Favourites first, then by last use or creation time, newest first; an account with no clips gets an empty list.
     */
    @Query("SELECT * FROM saved_clips WHERE userId = :userId ORDER BY isFavorite DESC, COALESCE(lastUsedAtUtc, createdAtUtc) DESC")
    suspend fun getAll(userId: String): List<SavedClip>

    /**
     * Returns null both when the id does not exist and when it belongs to another account.
     */
    @Query("SELECT * FROM saved_clips WHERE id = :id AND userId = :userId")
    suspend fun getById(id: String, userId: String): SavedClip?

    /** Writes a clip; an existing row with the same id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(clip: SavedClip)

    @Query("UPDATE saved_clips SET isFavorite = :favorite WHERE id = :id AND userId = :userId")
    suspend fun setFavorite(id: String, userId: String, favorite: Boolean)

    /**
     * Stamps lastUsedAtUtc with ts and counts the use. If the id is missing or belongs to another account, no row
     * matches and the call does nothing.
     */
    @Query("UPDATE saved_clips SET lastUsedAtUtc = :ts, useCount = useCount + 1 WHERE id = :id AND userId = :userId")
    suspend fun markUsed(id: String, userId: String, ts: String)

    @Query("DELETE FROM saved_clips WHERE id = :id AND userId = :userId")
    suspend fun delete(id: String, userId: String)

    /** Removes every clip a single user owns, and clips stored with no user. */
    @Query("DELETE FROM saved_clips WHERE userId = :userId OR userId = ''")
    suspend fun deleteForOwner(userId: String)

    /** Drops every row, for all accounts. */
    @Query("DELETE FROM saved_clips")
    suspend fun deleteAll()
}
