/*
 * Implements the Room database: each DAO is created on first use and cached, the open helper is
 * built from the app's delegate, every table is registered for change tracking, and clearAllTables
 * wipes everything. Room calls createOpenHelper and createInvalidationTracker. The delegate
 * reports lifecycle events back through the dispatch methods. dispatchOpen stores the opened
 * database and starts the tracker before the onOpen callbacks run.
 */
package com.pritabex.app.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import app.data.queries.AppDatabaseOpenHelperDelegate
import app.data.queries.CacheDaoImpl
import app.data.queries.ContactClipboardApplyJournalDaoImpl
import app.data.queries.OutboxDaoImpl
import app.data.queries.SavedClipDaoImpl
import b3.DaoStatementAdapter
import b3.RowMapperSource
import app.share.upload.ConfigHandler
import app.share.upload.ShareLinkUploadIntentDaoImpl

import java.util.Collections

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still build a single DAO
   * instance that every later call reuses.
   */
  private val _cachedFileDao: Lazy<CachedFileDao> = lazy {
    // The same implementation class backs cachedFileDao and contactsDao, told apart only by the
    // integer argument; ConfigHandler does the same for the device and trust DAOs.
    CacheDaoImpl(this, 0)
  }

  private val _cachedDeviceDao: Lazy<CachedDeviceDao> = lazy {
    ConfigHandler(this, 3)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDaoImpl(this)
  }

  private val _savedClipDao: Lazy<SavedClipDao> = lazy {
    SavedClipDaoImpl(this)
  }

  private val _contactsDao: Lazy<ContactsDao> = lazy {
    CacheDaoImpl(this, 1)
  }

  private val _contactClipboardTrustDao: Lazy<ContactClipboardTrustDao> = lazy {
    ConfigHandler(this, 4)
  }

  private val _contactClipboardApplyJournalDao: Lazy<ContactClipboardApplyJournalDao> = lazy {
    // The journal DAO is built empty, and its database and three statement holders are assigned
    // inside apply, so it is complete before the lazy value is published.
    ContactClipboardApplyJournalDaoImpl().apply {
      database = this@AppDatabase_Impl
      insertAdapter = DaoStatementAdapter(this@AppDatabase_Impl, 9)
      updateStatement = RowMapperSource(this@AppDatabase_Impl, 28)
      deleteStatement = RowMapperSource(this@AppDatabase_Impl, 29)
    }
  }

  private val _shareLinkUploadIntentDao: Lazy<ShareLinkUploadIntentDao> = lazy {
    ShareLinkUploadIntentDaoImpl(this)
  }

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // Room compares the two strings, its identity and legacy hashes, with those stored in the
    // opened file to detect a schema change.
    val _openCallback =
        RoomOpenHelper(config, AppDatabaseOpenHelperDelegate(this),
            "bd24cf14c1d041ed457c76b9dae2f624", "caf15142d0e74cd4cb746ef94a159aad")
    val _helperConfig = SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openCallback, false, false)
    // The actual SQLite helper comes from the factory set on the configuration, not from this
    // class.
    return config.sqliteOpenHelperFactory.create(_helperConfig)
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views exist, so both maps stay empty; a table left off the list below
    // would not notify observers when it changes.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>()
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_files", "cached_devices",
        "outbox_items", "saved_clips", "contact_cache", "contact_invitation_cache",
        "contact_folder_cache", "contact_snapshot_meta", "contact_clipboard_trust",
        "contact_clipboard_apply_journal", "share_link_upload_intents")
  }

  /**
   * Unlike clearSessionCachesPreservingContactSecurity, this empties all eleven tables, including
   * contact trust and the apply journal.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls all the
      // deletes back.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `cached_files`")
      _db.execSQL("DELETE FROM `cached_devices`")
      _db.execSQL("DELETE FROM `outbox_items`")
      _db.execSQL("DELETE FROM `saved_clips`")
      _db.execSQL("DELETE FROM `contact_cache`")
      _db.execSQL("DELETE FROM `contact_invitation_cache`")
      _db.execSQL("DELETE FROM `contact_folder_cache`")
      _db.execSQL("DELETE FROM `contact_snapshot_meta`")
      _db.execSQL("DELETE FROM `contact_clipboard_trust`")
      _db.execSQL("DELETE FROM `contact_clipboard_apply_journal`")
      _db.execSQL("DELETE FROM `share_link_upload_intents`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // The checkpoint and VACUUM sit in finally, so they run even after a rollback; VACUUM is
      // skipped while an outer transaction is open because SQLite refuses it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>>  {
    // Every DAO maps to an empty list, so Room requires no type converters for any of them.
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(CachedFileDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(CachedDeviceDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(OutboxDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(SavedClipDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(ContactsDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(ContactClipboardTrustDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(ContactClipboardApplyJournalDao::class.java, Collections.emptyList<Class<*>>())
    _typeConvertersMap.put(ShareLinkUploadIntentDao::class.java, Collections.emptyList<Class<*>>())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    // No auto-migration specs or auto-migrations are declared.
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> =
        HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /** The open-helper delegate's hooks: the opened database, the tracker and the callbacks. */
  internal fun dispatchCreate(db: SupportSQLiteDatabase) {
    // mCallbacks may be null when no callbacks were added, and then nothing is called.
    mCallbacks?.forEach { it.onCreate(db) }
  }

  internal fun dispatchOpen(db: SupportSQLiteDatabase) {
    // The opened database is stored before the tracker is initialized and the callbacks run, so
    // both see it.
    mDatabase = db
    internalInitInvalidationTracker(db)
    mCallbacks?.forEach { it.onOpen(db) }
  }

  internal fun dispatchDestructiveMigration(db: SupportSQLiteDatabase) {
    mCallbacks?.forEach { it.onDestructiveMigration(db) }
  }

  /**
   * Each accessor returns the cached lazy instance, building it on the first call.
   */
  public override fun cachedFileDao(): CachedFileDao = _cachedFileDao.value

  public override fun cachedDeviceDao(): CachedDeviceDao = _cachedDeviceDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value

  public override fun savedClipDao(): SavedClipDao = _savedClipDao.value

  public override fun contactsDao(): ContactsDao = _contactsDao.value

  public override fun contactClipboardTrustDao(): ContactClipboardTrustDao =
      _contactClipboardTrustDao.value

  public override fun contactClipboardApplyJournalDao(): ContactClipboardApplyJournalDao =
      _contactClipboardApplyJournalDao.value

  public override fun shareLinkUploadIntentDao(): ShareLinkUploadIntentDao =
      _shareLinkUploadIntentDao.value
}
