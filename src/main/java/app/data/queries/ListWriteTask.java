package app.data.queries;

import androidx.room.EntityUpsertionAdapter;

import androidx.room.RoomDatabase;

import com.pritabex.app.data.db.AppDatabase_Impl;


import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Hands the whole id list to one of the dao's writers, picked by mode, inside a single
 * transaction, and returns Unit.INSTANCE.
 */
public final class ListWriteTask implements Callable {
   // Selects which writer call() uses.
   public final int mode;
   public final CacheDaoImpl dao;
   public final List ids;

   public ListWriteTask(CacheDaoImpl dao, List ids, int mode) {
      this.mode = mode;
      this.dao = dao;
      this.ids = ids;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         CacheDaoImpl dao = this.dao;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         database.beginTransaction();
         try {
            ((EntityUpsertionAdapter) dao.snapshotWriter).upsert(this.ids);
            // Reached only if the writer returned normally. Otherwise endTransaction rolls back
            // every row written for this list, so a partial list is never committed.
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
         } finally {
            database.endTransaction();
         }
      }
      case 1: {
         CacheDaoImpl dao = this.dao;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         database.beginTransaction();
         try {
            ((EntityUpsertionAdapter) dao.fileAdapter).upsert(this.ids);
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
         } finally {
            database.endTransaction();
         }
      }
      // Any mode other than 0 or 1 uses fileQueryAdapter.
      default: {
         CacheDaoImpl dao = this.dao;
         RoomDatabase database = (AppDatabase_Impl) dao.database;
         database.beginTransaction();
         try {
            ((EntityUpsertionAdapter) dao.fileQueryAdapter).upsert(this.ids);
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
         } finally {
            database.endTransaction();
         }
      }
      }
   }
}
