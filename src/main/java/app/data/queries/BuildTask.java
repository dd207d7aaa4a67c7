package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import kotlin.Unit;

import requests.Dispatcher;
import requests.Request;
import requests.Result;


/**
 * Mode 0 writes one outbox update and returns Unit. Mode 1 fetches a single request. Any other
 * mode fetches a list and turns every failure into a Result.
 */
public final class BuildTask implements Callable {
   // Selects which work call() runs.
   public final int mode;
   public final String bundleId;
   public final Object extra;
   public final Object owner;
   public final int number;

   /**
    * The caller picks the mode. Mode 0 casts owner to OutboxDaoImpl and extra to String, so this
    * constructor, which stores a Context in extra, suits mode 1 and above.
    */
   public BuildTask(String bundleId, Context context, Object owner, int number, int mode) {
      this.mode = mode;
      this.bundleId = bundleId;
      this.extra = context;
      this.owner = owner;
      this.number = number;
   }

   /**
    * This constructor always means mode 0. extra is the String bound as parameter 3, after
    * bundleId and number.
    */
   public BuildTask(int number, OutboxDaoImpl owner, String bundleId, String extra) {
      this.mode = 0;
      this.owner = owner;
      this.bundleId = bundleId;
      this.number = number;
      this.extra = extra;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         OutboxDaoImpl dao = (OutboxDaoImpl) this.owner;
         SharedSQLiteStatement adapter = dao.updateAdapter;
         RoomDatabase database = dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.bundleId);
         statement.bindLong(2, this.number);
         statement.bindString(3, (String) this.extra);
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
      case 1: {
         Context context = (Context) this.extra;
         Object[] requests = {(Request) this.owner};
         ArrayList list = new ArrayList<>(1);
         Object request = requests[0];
         // A null request throws NullPointerException here, before the list is built, so fetch
         // never receives a null entry.
         Objects.requireNonNull(request);
         list.add(request);
         // The result is a read-only list holding exactly one element.
         List single = Collections.unmodifiableList(list);
         int number = this.number;
         return Dispatcher.fetch(this.bundleId, context, single, number);
      }
      default: {
         Result result;
         try {
            result = Dispatcher.fetch(this.bundleId, (Context) this.extra, (List) this.owner, this.number);
         } catch (Throwable e) {
            result = new Result(-3);
         }
         return result;
      }
      }
   }
}
