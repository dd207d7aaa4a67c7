package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;


/**
 * Runs one single-key write on the cache dao's database, picked by mode. Every mode discards the
 * affected row count and returns Unit.INSTANCE.
 */
public final class KeyedDeleteTask implements Callable {
   // Selects which statement call() runs.
   public final int mode;
   public final CacheDaoImpl dao;
   public final String key;

   public KeyedDeleteTask(CacheDaoImpl dao, String key, int mode) {
      this.mode = mode;
      this.dao = dao;
      this.key = key;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         CacheDaoImpl dao = this.dao;
         // The cast throws ClassCastException if the field holds any type other than
         // KeyedStatement. That happens before a statement is acquired, so nothing is left to
         // release.
         SharedSQLiteStatement adapter = (SharedSQLiteStatement) dao.contactAdapter;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         // The statement is acquired outside the try and released in the outer finally. It is
         // returned to the adapter whether or not the transaction commits.
         SupportSQLiteStatement statement = adapter.acquire();
         // The key is the only bound parameter, and the statement is reused across calls, so it is
         // rebound here every time.
         statement.bindString(1, this.key);
         Unit unit;
         try {
            database.beginTransaction();
            try {
               statement.executeUpdateDelete();
               // This is reached only if executeUpdateDelete returned. A thrown exception skips
               // it, and endTransaction then rolls back.
               database.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return unit;
      }
      case 1: {
         CacheDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = (SharedSQLiteStatement) dao.folderAdapter;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.key);
         Unit unit;
         try {
            database.beginTransaction();
            try {
               statement.executeUpdateDelete();
               database.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return unit;
      }
      case 2: {
         CacheDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = (SharedSQLiteStatement) dao.inviteAdapter;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.key);
         Unit unit;
         try {
            database.beginTransaction();
            try {
               statement.executeUpdateDelete();
               database.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return unit;
      }
      // Any mode other than 0, 1 and 2, including negative values, uses the meta adapter.
      default: {
         CacheDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = (SharedSQLiteStatement) dao.metaAdapter;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.key);
         Unit unit;
         try {
            database.beginTransaction();
            try {
               statement.executeUpdateDelete();
               database.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return unit;
      }
      }
   }
}
