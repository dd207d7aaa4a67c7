package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;


/**
 * Runs one single-key write on the dao's database, picked by mode. Modes 0, 1 and 2 return the
 * affected row count as an Integer, and any other mode returns Unit.INSTANCE.
 */
public final class KeyedCountTask implements Callable {
   // Selects which statement call() runs.
   public final int mode;
   public final OutboxDaoImpl dao;
   public final String key;

   public KeyedCountTask(OutboxDaoImpl dao, String key, int mode) {
      this.mode = mode;
      this.dao = dao;
      this.key = key;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.deletionAdapter;
         RoomDatabase database = dao.database;
         // The shared statement is acquired before the transaction opens and released in the outer
         // finally. It therefore goes back to its adapter even when beginTransaction, the update
         // or endTransaction throws.
         SupportSQLiteStatement statement = adapter.acquire();
         // Parameter 1 is the only one bound, and the statement is shared, so each call rebinds
         // it.
         statement.bindString(1, this.key);
         Integer count;
         try {
            database.beginTransaction();
            try {
               count = statement.executeUpdateDelete();
               // Success is marked only after the update returns, so an exception makes
               // endTransaction roll the change back.
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return count;
      }
      case 1: {
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.batchAdapter;
         RoomDatabase database = dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.key);
         Integer count;
         try {
            database.beginTransaction();
            try {
               count = statement.executeUpdateDelete();
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return count;
      }
      case 2: {
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.localPathAdapter;
         RoomDatabase database = dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.key);
         Integer count;
         try {
            database.beginTransaction();
            try {
               count = statement.executeUpdateDelete();
               database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
         } finally {
            adapter.release(statement);
         }
         return count;
      }
      // Every mode other than 0, 1 and 2 lands here, negative values included, and the row count
      // is discarded.
      default: {
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.transferAdapter;
         RoomDatabase database = dao.database;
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
