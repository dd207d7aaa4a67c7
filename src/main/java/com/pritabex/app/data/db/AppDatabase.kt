/*
 * Declares the Room database of eleven entity tables at schema version 17 with one abstract
 * accessor per DAO. It also adds a method that clears session data inside one transaction and then
 * compacts the file.
 */
package com.pritabex.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import app.data.queries.ContactKeyRequest
import app.data.queries.PresenceDisabled
import app.data.queries.SavedClipRetention

@Database(
    entities = [
        CachedFile::class, CachedDevice::class, OutboxItem::class, SavedClip::class,
        CachedContact::class, CachedContactInvitation::class, CachedContactFolder::class,
        ContactSnapshotMeta::class, ContactClipboardTrustEntity::class,
        ContactClipboardApplyJournalEntity::class, ShareLinkUploadIntent::class,
    ],
    version = 17,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedFileDao(): CachedFileDao
    abstract fun cachedDeviceDao(): CachedDeviceDao
    abstract fun outboxDao(): OutboxDao
    abstract fun savedClipDao(): SavedClipDao
    abstract fun contactsDao(): ContactsDao
    abstract fun contactClipboardTrustDao(): ContactClipboardTrustDao
    abstract fun contactClipboardApplyJournalDao(): ContactClipboardApplyJournalDao
    abstract fun shareLinkUploadIntentDao(): ShareLinkUploadIntentDao

    fun clearSessionCachesPreservingContactSecurity(savedClips: SavedClipRetention) {
        // Room's assertNotMainThread throws when called on the main thread, so this must run on a
        // background thread.
        assertNotMainThread()
        val writable = openHelper.writableDatabase
        // Tables not listed here (cached files, contact trust, apply journal) are kept.
        runInTransaction(Runnable {
            // All deletes run in one transaction, so an exception from any of them rolls back
            // every table touched in this call.
            arrayOf(
                "cached_devices",
                "outbox_items",
                "contact_cache",
                "contact_invitation_cache",
                "contact_folder_cache",
                "contact_snapshot_meta",
                "share_link_upload_intents",
            ).forEach { table -> writable.execSQL("DELETE FROM `$table`") }
            // PresenceDisabled leaves saved_clips untouched; only ContactKeyRequest deletes from
            // it.
            when (savedClips) {
                PresenceDisabled -> Unit
                is ContactKeyRequest -> {
                    // A null or blank user id clears every saved clip. Otherwise, for " u1 " the
                    // id becomes "u1", and rows of "u1" plus rows with an empty userId are removed
                    // while other users' clips stay.
                    val userId = savedClips.userId?.trim().orEmpty()
                    if (userId.isEmpty()) {
                        writable.execSQL("DELETE FROM `saved_clips`")
                    } else {
                        writable.execSQL(
                            "DELETE FROM saved_clips WHERE userId = :userId OR userId = ''",
                            arrayOf(userId),
                        )
                    }
                }
            }
        })
        // Checkpoint the WAL, then compact the file when no transaction is open.
        writable.query("PRAGMA wal_checkpoint(FULL)").use { it.moveToFirst() }
        // SQLite rejects VACUUM inside a transaction, so compaction is skipped when the caller
        // already holds one.
        if (!writable.inTransaction()) writable.execSQL("VACUUM")
    }
}
