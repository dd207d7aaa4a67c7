/*
 * Room entity caching known devices, keyed by deviceId alone, so there is at most one row per
 * device and no owner-account column.
 */
package com.pritabex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Any flag not passed falls back to its default, so clipboard starts enabled and every other flag
 * false.
 */
@Entity(tableName = "cached_devices")
data class CachedDevice(
    @PrimaryKey val deviceId: String,
    val deviceName: String?,
    val platform: String?,
    val lastSeenAtUtc: String?,
    val isRevoked: Boolean,
    val isCurrentDevice: Boolean = false,
    val isOnline: Boolean = false,
    val clipboardEnabled: Boolean = true,
    val e2eSupported: Boolean = false,
    val clipboardE2eSupported: Boolean = false,
)
