package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Transaction

/** The last device list fetched from the server. */
@Dao
interface CachedDeviceDao {
    suspend fun getAllForRefresh(): List<CachedDevice>

    suspend fun insertAll(devices: List<CachedDevice>)

    suspend fun deleteAll()

    /**
     * Swaps the stored list for devices in one transaction and returns the rows stored before and
     * the rows stored now.
     */
    @Transaction
    suspend fun replaceAndReadForRefresh(devices: List<CachedDevice>): Pair<List<CachedDevice>, List<CachedDevice>> {
        val stored = getAllForRefresh()
        deleteAll()
        insertAll(devices)
        return stored to getAllForRefresh()
    }
}
