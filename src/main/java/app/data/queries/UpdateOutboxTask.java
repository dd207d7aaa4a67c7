package app.data.queries;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;


/**
 * Runs an outbox update picked by mode. Mode 0 returns Unit, while modes 1 and 2 return the
 * affected row count.
 */
public final class UpdateOutboxTask implements Callable {
   // Selects which statement call() runs.
   public final int mode;
   public final String bundleId;
   public final OutboxDaoImpl dao;
   public final int sequence;
   public final String errorText;
   public final Object payload;

   public UpdateOutboxTask(OutboxDaoImpl dao, String bundleId, int sequence, String errorText, String payload, int mode) {
      this.mode = mode;
      this.dao = dao;
      this.bundleId = bundleId;
      this.sequence = sequence;
      this.errorText = errorText;
      this.payload = payload;
   }

   /**
    * This constructor always means mode 2, and payload here is the list of error messages to
    * clear.
    */
   public UpdateOutboxTask(OutboxDaoImpl dao, List payload, String bundleId, String errorText, int sequence) {
      this.mode = 2;
      this.dao = dao;
      this.payload = payload;
      this.bundleId = bundleId;
      this.errorText = errorText;
      this.sequence = sequence;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.upsertAdapter;
         RoomDatabase database = dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.bundleId);
         statement.bindLong(2, this.sequence);
         String errorText = this.errorText;
         // A null errorText binds SQL NULL to parameter 3 instead of a string.
         if (errorText == null) {
            statement.bindNull(3);
         } else {
            statement.bindString(3, errorText);
         }
         statement.bindString(4, (String) this.payload);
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
         OutboxDaoImpl dao = this.dao;
         SharedSQLiteStatement adapter = dao.historyAdapter;
         RoomDatabase database = dao.database;
         SupportSQLiteStatement statement = adapter.acquire();
         statement.bindString(1, this.bundleId);
         statement.bindLong(2, this.sequence);
         String errorText = this.errorText;
         if (errorText == null) {
            statement.bindNull(3);
         } else {
            statement.bindString(3, errorText);
         }
         statement.bindString(4, (String) this.payload);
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
      default: {
         // The SQL is rebuilt on every call because the IN list has one placeholder per message.
         // The statement is compiled here rather than taken from a shared adapter, so there is
         // nothing to release.
         StringBuilder builder = StringUtil.newStringBuilder();
         builder.append("UPDATE outbox_items SET errorMessage = NULL WHERE errorMessage IN (");
         List messages = (List) this.payload;
         int size = messages.size();
         StringUtil.appendPlaceholders(builder, size);
         // Six placeholders follow the message list, and they are bound after it in this order:
         // bundleId, errorText, sequence, bundleId, errorText, sequence.
         builder.append(") AND (bundleId LIKE 'batch:%:' || ");
         builder.append("?");
         builder.append(" || ':%' || ");
         builder.append("?").append(" || ':' || ").append("?").append(" OR bundleId = 'batch:pending:' || ");
         builder.append("?").append(" || ':' || ").append("?").append(" || ':' || ");
         String sql = builder.append("?").append(
               " || ':fresh') AND locallyDismissed = 0 AND status IN ('queued', 'uploading')").toString();
         RoomDatabase database = this.dao.database;
         SupportSQLiteStatement statement = database.compileStatement(sql);
         int index = 1;
         for (String message : (List<String>) messages) {
            statement.bindString(index, message);
            index++;
         }
         String bundleId = this.bundleId;
         // Binding indexes continue after the messages. With 2 messages, indexes 1 and 2 take the
         // messages and indexes 3 to 8 take the six values below.
         statement.bindString(size + 1, bundleId);
         String errorText = this.errorText;
         statement.bindString(size + 2, errorText);
         long sequence = this.sequence;
         statement.bindLong(size + 3, sequence);
         statement.bindString(size + 4, bundleId);
         statement.bindString(size + 5, errorText);
         // size now holds the last placeholder index, size + 6. For example, 2 messages give index
         // 8.
         size += 6;
         statement.bindLong(size, sequence);
         // Unlike modes 0 and 1, the transaction opens only after every parameter is bound, so a
         // binding failure never opens a transaction.
         database.beginTransaction();
         Integer count;
         try {
            count = statement.executeUpdateDelete();
            database.setTransactionSuccessful();
         } finally {
            database.endTransaction();
         }
         return count;
      }
      }
   }
}
