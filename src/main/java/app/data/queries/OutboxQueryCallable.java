/*
 * Runs one prepared Room query against the database reached through the DAO and turns the
 * resulting Cursor into a Java value, with the integer queryKind choosing both the result shape
 * and the cleanup. Kinds 0, 1, 3, 4, 5, 6, 7 and 9 map every row to an OutboxItem by column name.
 * Kind 2 maps only the first row, or gives null. Kind 10 returns an Integer count, and kinds 8,
 * 11, 12 and any other value return the strings in column 0. Each branch opens a cursor through
 * DBUtil.query and closes it in a finally block. Every kind but 1 also releases the statement
 * there, so those instances can run call() just once; kind 1 keeps its statement until finalize().
 */
package app.data.queries;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.OutboxItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;



/**
 * Runs one of the outbox DAO queries; {@code queryKind} selects which one.
 */
public final class OutboxQueryCallable implements Callable {
   /**
    * Chooses the branch in both call() and finalize(). Values 0 to 12 have their own cases, and
    * any other value, such as 13 or -1, falls to the default branch that reads column 0 as
    * strings. Some values share code: 0 and 5 both run loadAllItems. Only 1 changes how the
    * statement is released.
    */
   public final int queryKind;
   /**
    * Only its __db field is read here. That database handle is what every branch passes to
    * DBUtil.query.
    */
   public final OutboxDaoImpl dao;
   /**
    * Compiled SQL with its arguments already bound, supplied from outside. This class only runs it
    * and never changes its text or bindings, so which rows come back depends wholly on what the
    * caller built.
    */
   public final RoomSQLiteQuery statement;

   /**
    * Stores the three values unchecked. A queryKind outside 0 to 12 is not rejected; it simply
    * reaches the default branch of call(). A null dao or statement would fail only when call()
    * runs.
    */
   public OutboxQueryCallable(OutboxDaoImpl dao, RoomSQLiteQuery statement, int queryKind) {
      this.queryKind = queryKind;
      this.dao = dao;
      this.statement = statement;
   }

   /**
    * Returns the int in column 0 of the first row, boxed as Integer. When the result has no rows,
    * moveToFirst is false and the method returns 0 rather than null. For example, a single-row
    * result holding 7 yields Integer 7. A result with 3 rows still yields only the first row's
    * value.
    */
   private final Object countItems() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      // In Room's helper, false means the cursor is not copied into memory, and null means no
      // cancellation signal, so the query cannot be cancelled from here.
      Cursor cursor = DBUtil.query(database, query, false, null);
      try {
         return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : Integer.valueOf(0);
      } finally {
         // The cursor is closed first and the statement released after. Release hands the
         // RoomSQLiteQuery back to Room's shared pool, so nothing may touch statement after this.
         // It runs even when reading throws.
         cursor.close();
         query.release();
      }
   }

   /**
    * Maps every row of the result to an OutboxItem. Twenty columns are looked up by name before
    * any row is read, so the order of columns in the SELECT does not matter. If any one of the
    * twenty names is missing, getColumnIndexOrThrow throws IllegalArgumentException before the
    * loop starts, and the finally block still closes the cursor and releases the statement.
    */
   private final Object loadAllItems() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         // These indexes are fetched once and reused for every row, rather than resolving names
         // again on each pass of the loop.
         int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
         int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
         int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
         int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
         int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
         int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
         int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
         int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
         int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
         int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
         int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
         int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
         int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
         int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
         int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
         int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
         int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
         int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
         // The row count is used only as the initial capacity. An empty result gives an empty
         // list, never null.
         list = new ArrayList(cursor.getCount());
         // A new cursor sits before the first row, so the first moveToNext lands on row 0. The
         // loop ends once moveToNext returns false after the last row.
         while (cursor.moveToNext()) {
            // Unlike the nullable columns below, the key is read without an isNull guard. The code
            // therefore relies on this column holding a value in every row.
            String fileRecordId = cursor.getString(fileRecordIdIndex);
            String relativePath;
            // The isNull check passes SQL NULL through as Java null explicitly, so the code does
            // not depend on what getString returns for a NULL cell.
            if (cursor.isNull(relativePathIndex)) {
               relativePath = null;
            } else {
               relativePath = cursor.getString(relativePathIndex);
            }

            String originalFileName;
            if (cursor.isNull(originalFileNameIndex)) {
               originalFileName = null;
            } else {
               originalFileName = cursor.getString(originalFileNameIndex);
            }

            // Read as a 64-bit long with no null guard. A size above 2,147,483,647 bytes, such as
            // a 3 GB file of 3,221,225,472 bytes, fits here but would not survive getInt.
            long sizeBytes = cursor.getLong(sizeBytesIndex);
            String uploadedAtUtc;
            if (cursor.isNull(uploadedAtUtcIndex)) {
               uploadedAtUtc = null;
            } else {
               uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
            }

            // ackCount and deviceCount are both read as plain ints without null guards. Any
            // comparison between them belongs to code outside this class.
            int ackCount = cursor.getInt(ackCountIndex);
            int deviceCount = cursor.getInt(deviceCountIndex);
            // Read without a null guard, like fileRecordId and relayOutcome. It is handed to
            // OutboxItem as returned.
            String status = cursor.getString(statusIndex);
            String bundleId;
            if (cursor.isNull(bundleIdIndex)) {
               bundleId = null;
            } else {
               bundleId = cursor.getString(bundleIdIndex);
            }

            String targetDeviceId;
            if (cursor.isNull(targetDeviceIdIndex)) {
               targetDeviceId = null;
            } else {
               targetDeviceId = cursor.getString(targetDeviceIdIndex);
            }

            String targetRecipientUserId;
            if (cursor.isNull(targetRecipientUserIdIndex)) {
               targetRecipientUserId = null;
            } else {
               targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
            }

            String localPath;
            if (cursor.isNull(localPathIndex)) {
               localPath = null;
            } else {
               localPath = cursor.getString(localPathIndex);
            }

            // Read as an int with no range check. Whatever number is stored, including values
            // below 0 or above 100, reaches OutboxItem unchanged.
            int progressPercent = cursor.getInt(progressPercentIndex);
            String errorMessage;
            if (cursor.isNull(errorMessageIndex)) {
               errorMessage = null;
            } else {
               errorMessage = cursor.getString(errorMessageIndex);
            }

            String targetDeviceName;
            if (cursor.isNull(targetDeviceNameIndex)) {
               targetDeviceName = null;
            } else {
               targetDeviceName = cursor.getString(targetDeviceNameIndex);
            }

            String deliveredAtUtc;
            if (cursor.isNull(deliveredAtUtcIndex)) {
               deliveredAtUtc = null;
            } else {
               deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
            }

            String sourceUri;
            if (cursor.isNull(sourceUriIndex)) {
               sourceUri = null;
            } else {
               sourceUri = cursor.getString(sourceUriIndex);
            }

            boolean locallyDismissed;
            // The flag is stored as an integer column. Any non-zero value, such as 1 or even -1,
            // becomes true, and only 0 becomes false.
            if (cursor.getInt(locallyDismissedIndex) != 0) {
               locallyDismissed = true;
            } else {
               locallyDismissed = false;
            }

            String expiresAtUtc;
            if (cursor.isNull(expiresAtUtcIndex)) {
               expiresAtUtc = null;
            } else {
               expiresAtUtc = cursor.getString(expiresAtUtcIndex);
            }

            // The last column, relayOutcome, is read without a null guard.
            String relayOutcome = cursor.getString(relayOutcomeIndex);
            // The twenty values are passed by position. Swapping two String arguments, such as
            // bundleId and targetDeviceId, would still compile but put data in the wrong fields,
            // so this order must track OutboxItem's parameter list.
            list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
         }
      } finally {
         cursor.close();
         query.release();
      }
      // The list is returned after finally has closed the cursor and released the statement. The
      // items are plain objects that do not depend on the cursor.
      return list;
   }

   /**
    * Collects the string in column 0 of each row, in cursor order. The value is read by position,
    * so the query must put it first. There is no isNull check, so a NULL cell is added as whatever
    * getString returns rather than skipped.
    */
   private final Object loadBundleIds() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         // An empty result gives an empty list. Duplicate values are kept, because the list adds
         // one entry per row without deduplicating.
         list = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            String value = cursor.getString(0);
            list.add(value);
         }
      } finally {
         cursor.close();
         query.release();
      }
      return list;
   }

   /**
    * Performs the same twenty-column row mapping as loadAllItems. Which rows arrive, delivered or
    * otherwise, is decided only by the SQL in statement, not by any filter in this method.
    */
   private final Object loadDeliveredItems() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
         int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
         int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
         int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
         int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
         int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
         int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
         int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
         int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
         int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
         int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
         int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
         int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
         int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
         int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
         int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
         int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
         int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
         // The list is sized to the row count up front so it need not grow while the loop fills
         // it.
         list = new ArrayList(cursor.getCount());
         while (cursor.moveToNext()) {
            String fileRecordId = cursor.getString(fileRecordIdIndex);
            String relativePath;
            if (cursor.isNull(relativePathIndex)) {
               relativePath = null;
            } else {
               relativePath = cursor.getString(relativePathIndex);
            }

            String originalFileName;
            if (cursor.isNull(originalFileNameIndex)) {
               originalFileName = null;
            } else {
               originalFileName = cursor.getString(originalFileNameIndex);
            }

            long sizeBytes = cursor.getLong(sizeBytesIndex);
            String uploadedAtUtc;
            if (cursor.isNull(uploadedAtUtcIndex)) {
               uploadedAtUtc = null;
            } else {
               uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
            }

            // The counts are copied as read, with no check between them here.
            int ackCount = cursor.getInt(ackCountIndex);
            int deviceCount = cursor.getInt(deviceCountIndex);
            String status = cursor.getString(statusIndex);
            String bundleId;
            if (cursor.isNull(bundleIdIndex)) {
               bundleId = null;
            } else {
               bundleId = cursor.getString(bundleIdIndex);
            }

            String targetDeviceId;
            if (cursor.isNull(targetDeviceIdIndex)) {
               targetDeviceId = null;
            } else {
               targetDeviceId = cursor.getString(targetDeviceIdIndex);
            }

            String targetRecipientUserId;
            if (cursor.isNull(targetRecipientUserIdIndex)) {
               targetRecipientUserId = null;
            } else {
               targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
            }

            String localPath;
            if (cursor.isNull(localPathIndex)) {
               localPath = null;
            } else {
               localPath = cursor.getString(localPathIndex);
            }

            int progressPercent = cursor.getInt(progressPercentIndex);
            String errorMessage;
            if (cursor.isNull(errorMessageIndex)) {
               errorMessage = null;
            } else {
               errorMessage = cursor.getString(errorMessageIndex);
            }

            String targetDeviceName;
            if (cursor.isNull(targetDeviceNameIndex)) {
               targetDeviceName = null;
            } else {
               targetDeviceName = cursor.getString(targetDeviceNameIndex);
            }

            String deliveredAtUtc;
            if (cursor.isNull(deliveredAtUtcIndex)) {
               deliveredAtUtc = null;
            } else {
               deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
            }

            String sourceUri;
            if (cursor.isNull(sourceUriIndex)) {
               sourceUri = null;
            } else {
               sourceUri = cursor.getString(sourceUriIndex);
            }

            boolean locallyDismissed;
            // Same rule as elsewhere: any non-zero integer becomes true.
            if (cursor.getInt(locallyDismissedIndex) != 0) {
               locallyDismissed = true;
            } else {
               locallyDismissed = false;
            }

            String expiresAtUtc;
            if (cursor.isNull(expiresAtUtcIndex)) {
               expiresAtUtc = null;
            } else {
               expiresAtUtc = cursor.getString(expiresAtUtcIndex);
            }

            String relayOutcome = cursor.getString(relayOutcomeIndex);
            // Every row that reaches this point adds exactly one OutboxItem, so the list length
            // equals the cursor's row count.
            list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
         }
      } finally {
         cursor.close();
         query.release();
      }
      // The statement has already been released in finally, so this instance cannot serve a second
      // call.
      return list;
   }

   /**
    * Uses the same mapping again. Any expiry filtering lives in the SQL of statement, not here;
    * expiresAtUtc is only copied as a nullable string and never compared.
    */
   private final Object loadExpiredItems() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         // A missing column throws here, before the loop, and the finally block still runs.
         int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
         int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
         int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
         int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
         int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
         int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
         int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
         int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
         int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
         int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
         int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
         int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
         int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
         int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
         int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
         int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
         int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
         int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
         list = new ArrayList(cursor.getCount());
         while (cursor.moveToNext()) {
            String fileRecordId = cursor.getString(fileRecordIdIndex);
            String relativePath;
            if (cursor.isNull(relativePathIndex)) {
               relativePath = null;
            } else {
               relativePath = cursor.getString(relativePathIndex);
            }

            String originalFileName;
            if (cursor.isNull(originalFileNameIndex)) {
               originalFileName = null;
            } else {
               originalFileName = cursor.getString(originalFileNameIndex);
            }

            long sizeBytes = cursor.getLong(sizeBytesIndex);
            String uploadedAtUtc;
            if (cursor.isNull(uploadedAtUtcIndex)) {
               uploadedAtUtc = null;
            } else {
               uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
            }

            int ackCount = cursor.getInt(ackCountIndex);
            int deviceCount = cursor.getInt(deviceCountIndex);
            String status = cursor.getString(statusIndex);
            String bundleId;
            if (cursor.isNull(bundleIdIndex)) {
               bundleId = null;
            } else {
               bundleId = cursor.getString(bundleIdIndex);
            }

            String targetDeviceId;
            if (cursor.isNull(targetDeviceIdIndex)) {
               targetDeviceId = null;
            } else {
               targetDeviceId = cursor.getString(targetDeviceIdIndex);
            }

            String targetRecipientUserId;
            if (cursor.isNull(targetRecipientUserIdIndex)) {
               targetRecipientUserId = null;
            } else {
               targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
            }

            String localPath;
            if (cursor.isNull(localPathIndex)) {
               localPath = null;
            } else {
               localPath = cursor.getString(localPathIndex);
            }

            int progressPercent = cursor.getInt(progressPercentIndex);
            String errorMessage;
            if (cursor.isNull(errorMessageIndex)) {
               errorMessage = null;
            } else {
               errorMessage = cursor.getString(errorMessageIndex);
            }

            String targetDeviceName;
            if (cursor.isNull(targetDeviceNameIndex)) {
               targetDeviceName = null;
            } else {
               targetDeviceName = cursor.getString(targetDeviceNameIndex);
            }

            String deliveredAtUtc;
            if (cursor.isNull(deliveredAtUtcIndex)) {
               deliveredAtUtc = null;
            } else {
               deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
            }

            String sourceUri;
            if (cursor.isNull(sourceUriIndex)) {
               sourceUri = null;
            } else {
               sourceUri = cursor.getString(sourceUriIndex);
            }

            boolean locallyDismissed;
            if (cursor.getInt(locallyDismissedIndex) != 0) {
               locallyDismissed = true;
            } else {
               locallyDismissed = false;
            }

            // A NULL expiry stays null in the item rather than becoming an empty string.
            String expiresAtUtc;
            if (cursor.isNull(expiresAtUtcIndex)) {
               expiresAtUtc = null;
            } else {
               expiresAtUtc = cursor.getString(expiresAtUtcIndex);
            }

            String relayOutcome = cursor.getString(relayOutcomeIndex);
            list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
         }
      } finally {
         cursor.close();
         query.release();
      }
      return list;
   }

   /**
    * Same column-0 string collection as loadBundleIds. Only the SQL differs, and the order of ids
    * follows the cursor.
    */
   private final Object loadFileIds() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         list = new ArrayList(cursor.getCount());

         // No deduplication: the same id on two rows appears twice.
         while(cursor.moveToNext()) {
            String value = cursor.getString(0);
            list.add(value);
         }
      } finally {
         cursor.close();
         query.release();
      }
      return list;
   }

   /**
    * Same full-row mapping. Any pending filter comes from the SQL in statement.
    */
   private final Object loadPendingItems() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
         int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
         int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
         int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
         int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
         int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
         int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
         int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
         int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
         int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
         int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
         int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
         int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
         int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
         int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
         int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
         int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
         int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
         // Capacity hint only. With zero rows the loop body never runs and an empty list is
         // returned.
         list = new ArrayList(cursor.getCount());
         while (cursor.moveToNext()) {
            String fileRecordId = cursor.getString(fileRecordIdIndex);
            String relativePath;
            if (cursor.isNull(relativePathIndex)) {
               relativePath = null;
            } else {
               relativePath = cursor.getString(relativePathIndex);
            }

            String originalFileName;
            if (cursor.isNull(originalFileNameIndex)) {
               originalFileName = null;
            } else {
               originalFileName = cursor.getString(originalFileNameIndex);
            }

            long sizeBytes = cursor.getLong(sizeBytesIndex);
            String uploadedAtUtc;
            if (cursor.isNull(uploadedAtUtcIndex)) {
               uploadedAtUtc = null;
            } else {
               uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
            }

            int ackCount = cursor.getInt(ackCountIndex);
            int deviceCount = cursor.getInt(deviceCountIndex);
            // status is copied as text; no value of it is checked or translated here.
            String status = cursor.getString(statusIndex);
            String bundleId;
            if (cursor.isNull(bundleIdIndex)) {
               bundleId = null;
            } else {
               bundleId = cursor.getString(bundleIdIndex);
            }

            String targetDeviceId;
            if (cursor.isNull(targetDeviceIdIndex)) {
               targetDeviceId = null;
            } else {
               targetDeviceId = cursor.getString(targetDeviceIdIndex);
            }

            String targetRecipientUserId;
            if (cursor.isNull(targetRecipientUserIdIndex)) {
               targetRecipientUserId = null;
            } else {
               targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
            }

            String localPath;
            if (cursor.isNull(localPathIndex)) {
               localPath = null;
            } else {
               localPath = cursor.getString(localPathIndex);
            }

            int progressPercent = cursor.getInt(progressPercentIndex);
            String errorMessage;
            if (cursor.isNull(errorMessageIndex)) {
               errorMessage = null;
            } else {
               errorMessage = cursor.getString(errorMessageIndex);
            }

            String targetDeviceName;
            if (cursor.isNull(targetDeviceNameIndex)) {
               targetDeviceName = null;
            } else {
               targetDeviceName = cursor.getString(targetDeviceNameIndex);
            }

            String deliveredAtUtc;
            if (cursor.isNull(deliveredAtUtcIndex)) {
               deliveredAtUtc = null;
            } else {
               deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
            }

            String sourceUri;
            if (cursor.isNull(sourceUriIndex)) {
               sourceUri = null;
            } else {
               sourceUri = cursor.getString(sourceUriIndex);
            }

            boolean locallyDismissed;
            // A stored 0 gives false; every other integer gives true.
            if (cursor.getInt(locallyDismissedIndex) != 0) {
               locallyDismissed = true;
            } else {
               locallyDismissed = false;
            }

            String expiresAtUtc;
            if (cursor.isNull(expiresAtUtcIndex)) {
               expiresAtUtc = null;
            } else {
               expiresAtUtc = cursor.getString(expiresAtUtcIndex);
            }

            String relayOutcome = cursor.getString(relayOutcomeIndex);
            // The argument order matches the other mapping blocks in this class, and all of them
            // must change together if OutboxItem's constructor changes.
            list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
         }
      } finally {
         cursor.close();
         query.release();
      }
      return list;
   }

   /**
    * Same column-0 string collection, returning ids in cursor order. Neither NULL nor duplicates
    * are filtered.
    */
   private final Object loadRecipientIds() {
      AppDatabase_Impl database = this.dao.__db;
      RoomSQLiteQuery query = this.statement;
      Cursor cursor = DBUtil.query(database, query, false, null);
      ArrayList list;
      try {
         list = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            String value = cursor.getString(0);
            list.add(value);
         }
      } finally {
         cursor.close();
         query.release();
      }
      return list;
   }

   @Override
   public Object call() {
      switch (this.queryKind) {
         // Kinds 0 and 5 produce the same result through the same helper.
         case 0:
            return this.loadAllItems();
         case 1: {
            // The cursor is opened straight from the fields without local copies. Each run of this
            // case opens and closes its own cursor over the same statement.
            Cursor cursor = DBUtil.query(this.dao.__db, this.statement, false, null);
            ArrayList list;
            try {
               // As in the helpers, all twenty names must exist in the result, or an
               // IllegalArgumentException is thrown before any row is read.
               int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
               int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
               int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
               int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
               int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
               int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
               int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
               int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
               int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
               int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
               int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
               int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
               int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
               int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
               int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
               int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
               int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
               int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
               int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
               int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
               // A fresh list is built on each run, so results from one run do not carry over to
               // the next.
               list = new ArrayList(cursor.getCount());
               while (cursor.moveToNext()) {
                  String fileRecordId = cursor.getString(fileRecordIdIndex);
                  String relativePath;
                  if (cursor.isNull(relativePathIndex)) {
                     relativePath = null;
                  } else {
                     relativePath = cursor.getString(relativePathIndex);
                  }

                  String originalFileName;
                  if (cursor.isNull(originalFileNameIndex)) {
                     originalFileName = null;
                  } else {
                     originalFileName = cursor.getString(originalFileNameIndex);
                  }

                  // Sizes above the int range are kept because the column is read as a long.
                  long sizeBytes = cursor.getLong(sizeBytesIndex);
                  String uploadedAtUtc;
                  if (cursor.isNull(uploadedAtUtcIndex)) {
                     uploadedAtUtc = null;
                  } else {
                     uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
                  }

                  int ackCount = cursor.getInt(ackCountIndex);
                  int deviceCount = cursor.getInt(deviceCountIndex);
                  String status = cursor.getString(statusIndex);
                  String bundleId;
                  if (cursor.isNull(bundleIdIndex)) {
                     bundleId = null;
                  } else {
                     bundleId = cursor.getString(bundleIdIndex);
                  }

                  String targetDeviceId;
                  if (cursor.isNull(targetDeviceIdIndex)) {
                     targetDeviceId = null;
                  } else {
                     targetDeviceId = cursor.getString(targetDeviceIdIndex);
                  }

                  String targetRecipientUserId;
                  if (cursor.isNull(targetRecipientUserIdIndex)) {
                     targetRecipientUserId = null;
                  } else {
                     targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
                  }

                  String localPath;
                  if (cursor.isNull(localPathIndex)) {
                     localPath = null;
                  } else {
                     localPath = cursor.getString(localPathIndex);
                  }

                  int progressPercent = cursor.getInt(progressPercentIndex);
                  String errorMessage;
                  if (cursor.isNull(errorMessageIndex)) {
                     errorMessage = null;
                  } else {
                     errorMessage = cursor.getString(errorMessageIndex);
                  }

                  String targetDeviceName;
                  if (cursor.isNull(targetDeviceNameIndex)) {
                     targetDeviceName = null;
                  } else {
                     targetDeviceName = cursor.getString(targetDeviceNameIndex);
                  }

                  String deliveredAtUtc;
                  if (cursor.isNull(deliveredAtUtcIndex)) {
                     deliveredAtUtc = null;
                  } else {
                     deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
                  }

                  String sourceUri;
                  if (cursor.isNull(sourceUriIndex)) {
                     sourceUri = null;
                  } else {
                     sourceUri = cursor.getString(sourceUriIndex);
                  }

                  boolean locallyDismissed;
                  // Any non-zero integer becomes true.
                  if (cursor.getInt(locallyDismissedIndex) != 0) {
                     locallyDismissed = true;
                  } else {
                     locallyDismissed = false;
                  }

                  String expiresAtUtc;
                  if (cursor.isNull(expiresAtUtcIndex)) {
                     expiresAtUtc = null;
                  } else {
                     expiresAtUtc = cursor.getString(expiresAtUtcIndex);
                  }

                  String relayOutcome = cursor.getString(relayOutcomeIndex);
                  // Uses the same positional order as every other mapping block.
                  list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
               }
            } finally {
               // the statement is reused by this observable query and released in finalize()
               cursor.close();
            }
            // The cursor is closed and the statement is not released, so this instance can run
            // this case again.
            return list;
         }
         // Reads at most one row. moveToFirst takes row 0, and any further rows are ignored: a
         // result of 3 rows yields an OutboxItem for the first one only. An empty result returns
         // null.
         case 2: {
            AppDatabase_Impl database = this.dao.__db;
            RoomSQLiteQuery query = this.statement;
            Cursor cursor = DBUtil.query(database, query, false, null);
            Object item;
            try {
               // Every column is still looked up by name even though only one row is read, so a
               // missing column throws even when the result is empty.
               int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
               int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
               int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
               int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
               int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
               int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
               int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
               int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
               int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
               int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
               int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
               int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
               int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
               int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
               int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
               int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
               int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
               int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
               int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
               int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
               // False when the result has no rows. The whole mapping block is then skipped.
               boolean hasRow = cursor.moveToFirst();
               // Both are set to null before the branch. That way an empty result returns null,
               // and a NULL expiry column leaves expiresAtUtc as null for the constructor below.
               String expiresAtUtc = null;
               item = null;
               if (hasRow) {
                  String fileRecordId = cursor.getString(fileRecordIdIndex);
                  String relativePath;
                  if (cursor.isNull(relativePathIndex)) {
                     relativePath = null;
                  } else {
                     relativePath = cursor.getString(relativePathIndex);
                  }

                  String originalFileName;
                  if (cursor.isNull(originalFileNameIndex)) {
                     originalFileName = null;
                  } else {
                     originalFileName = cursor.getString(originalFileNameIndex);
                  }

                  long sizeBytes = cursor.getLong(sizeBytesIndex);
                  String uploadedAtUtc;
                  if (cursor.isNull(uploadedAtUtcIndex)) {
                     uploadedAtUtc = null;
                  } else {
                     uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
                  }

                  int ackCount = cursor.getInt(ackCountIndex);
                  int deviceCount = cursor.getInt(deviceCountIndex);
                  String status = cursor.getString(statusIndex);
                  String bundleId;
                  if (cursor.isNull(bundleIdIndex)) {
                     bundleId = null;
                  } else {
                     bundleId = cursor.getString(bundleIdIndex);
                  }

                  String targetDeviceId;
                  if (cursor.isNull(targetDeviceIdIndex)) {
                     targetDeviceId = null;
                  } else {
                     targetDeviceId = cursor.getString(targetDeviceIdIndex);
                  }

                  String targetRecipientUserId;
                  if (cursor.isNull(targetRecipientUserIdIndex)) {
                     targetRecipientUserId = null;
                  } else {
                     targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
                  }

                  String localPath;
                  if (cursor.isNull(localPathIndex)) {
                     localPath = null;
                  } else {
                     localPath = cursor.getString(localPathIndex);
                  }

                  int progressPercent = cursor.getInt(progressPercentIndex);
                  String errorMessage;
                  if (cursor.isNull(errorMessageIndex)) {
                     errorMessage = null;
                  } else {
                     errorMessage = cursor.getString(errorMessageIndex);
                  }

                  String targetDeviceName;
                  if (cursor.isNull(targetDeviceNameIndex)) {
                     targetDeviceName = null;
                  } else {
                     targetDeviceName = cursor.getString(targetDeviceNameIndex);
                  }

                  String deliveredAtUtc;
                  if (cursor.isNull(deliveredAtUtcIndex)) {
                     deliveredAtUtc = null;
                  } else {
                     deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
                  }

                  String sourceUri;
                  if (cursor.isNull(sourceUriIndex)) {
                     sourceUri = null;
                  } else {
                     sourceUri = cursor.getString(sourceUriIndex);
                  }

                  // The compact form gives the same result as the if/else in the other blocks:
                  // non-zero becomes true.
                  boolean locallyDismissed = cursor.getInt(locallyDismissedIndex) != 0;
                  // When the column is NULL nothing is assigned, so expiresAtUtc keeps the null it
                  // was given above.
                  if (!cursor.isNull(expiresAtUtcIndex)) {
                     expiresAtUtc = cursor.getString(expiresAtUtcIndex);
                     item = expiresAtUtc;
                  }

                  String relayOutcome = cursor.getString(relayOutcomeIndex);
                  // For a found row the final value of item is this OutboxItem, built with the
                  // same positional order as the list branches.
                  item = new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome);
               }
            } finally {
               cursor.close();
               query.release();
            }
            // Either the single OutboxItem or null, returned after finally has closed the cursor
            // and released the statement.
            return item;
         }
         // Maps every row to an OutboxItem, the same way as loadAllItems. Unlike case 1, it
         // releases the statement afterwards, so it runs once per instance.
         case 3: {
            AppDatabase_Impl database = this.dao.__db;
            RoomSQLiteQuery query = this.statement;
            Cursor cursor = DBUtil.query(database, query, false, null);
            ArrayList list;
            try {
               int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
               int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
               int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
               int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
               int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
               int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
               int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
               int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
               int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
               int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
               int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
               int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
               int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
               int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
               int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
               int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
               int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
               int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
               int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
               int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
               // An empty result gives an empty list.
               list = new ArrayList(cursor.getCount());
               while (cursor.moveToNext()) {
                  String fileRecordId = cursor.getString(fileRecordIdIndex);
                  String relativePath;
                  if (cursor.isNull(relativePathIndex)) {
                     relativePath = null;
                  } else {
                     relativePath = cursor.getString(relativePathIndex);
                  }

                  String originalFileName;
                  if (cursor.isNull(originalFileNameIndex)) {
                     originalFileName = null;
                  } else {
                     originalFileName = cursor.getString(originalFileNameIndex);
                  }

                  long sizeBytes = cursor.getLong(sizeBytesIndex);
                  String uploadedAtUtc;
                  if (cursor.isNull(uploadedAtUtcIndex)) {
                     uploadedAtUtc = null;
                  } else {
                     uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
                  }

                  int ackCount = cursor.getInt(ackCountIndex);
                  int deviceCount = cursor.getInt(deviceCountIndex);
                  String status = cursor.getString(statusIndex);
                  String bundleId;
                  if (cursor.isNull(bundleIdIndex)) {
                     bundleId = null;
                  } else {
                     bundleId = cursor.getString(bundleIdIndex);
                  }

                  String targetDeviceId;
                  if (cursor.isNull(targetDeviceIdIndex)) {
                     targetDeviceId = null;
                  } else {
                     targetDeviceId = cursor.getString(targetDeviceIdIndex);
                  }

                  String targetRecipientUserId;
                  if (cursor.isNull(targetRecipientUserIdIndex)) {
                     targetRecipientUserId = null;
                  } else {
                     targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
                  }

                  String localPath;
                  if (cursor.isNull(localPathIndex)) {
                     localPath = null;
                  } else {
                     localPath = cursor.getString(localPathIndex);
                  }

                  int progressPercent = cursor.getInt(progressPercentIndex);
                  String errorMessage;
                  if (cursor.isNull(errorMessageIndex)) {
                     errorMessage = null;
                  } else {
                     errorMessage = cursor.getString(errorMessageIndex);
                  }

                  String targetDeviceName;
                  if (cursor.isNull(targetDeviceNameIndex)) {
                     targetDeviceName = null;
                  } else {
                     targetDeviceName = cursor.getString(targetDeviceNameIndex);
                  }

                  String deliveredAtUtc;
                  if (cursor.isNull(deliveredAtUtcIndex)) {
                     deliveredAtUtc = null;
                  } else {
                     deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
                  }

                  String sourceUri;
                  if (cursor.isNull(sourceUriIndex)) {
                     sourceUri = null;
                  } else {
                     sourceUri = cursor.getString(sourceUriIndex);
                  }

                  // An integer flag; anything but 0 becomes true.
                  boolean locallyDismissed;
                  if (cursor.getInt(locallyDismissedIndex) != 0) {
                     locallyDismissed = true;
                  } else {
                     locallyDismissed = false;
                  }

                  String expiresAtUtc;
                  if (cursor.isNull(expiresAtUtcIndex)) {
                     expiresAtUtc = null;
                  } else {
                     expiresAtUtc = cursor.getString(expiresAtUtcIndex);
                  }

                  String relayOutcome = cursor.getString(relayOutcomeIndex);
                  list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
               }
            } finally {
               // Runs even when the mapping throws, so neither the cursor nor the pooled statement
               // is left open.
               cursor.close();
               query.release();
            }
            return list;
         }
         // Another full-row mapping with one-shot release. Its output has the same shape as case
         // 3; only the SQL it was given can differ.
         case 4: {
            AppDatabase_Impl database = this.dao.__db;
            RoomSQLiteQuery query = this.statement;
            Cursor cursor = DBUtil.query(database, query, false, null);
            ArrayList list;
            try {
               int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
               int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
               int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
               int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
               int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
               int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
               int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
               int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
               int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
               int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
               int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
               int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
               int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
               int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
               int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
               int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
               int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
               int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
               int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
               int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
               // The row count serves only as a capacity hint here as well.
               list = new ArrayList(cursor.getCount());
               while (cursor.moveToNext()) {
                  String fileRecordId = cursor.getString(fileRecordIdIndex);
                  String relativePath;
                  if (cursor.isNull(relativePathIndex)) {
                     relativePath = null;
                  } else {
                     relativePath = cursor.getString(relativePathIndex);
                  }

                  String originalFileName;
                  if (cursor.isNull(originalFileNameIndex)) {
                     originalFileName = null;
                  } else {
                     originalFileName = cursor.getString(originalFileNameIndex);
                  }

                  long sizeBytes = cursor.getLong(sizeBytesIndex);
                  String uploadedAtUtc;
                  if (cursor.isNull(uploadedAtUtcIndex)) {
                     uploadedAtUtc = null;
                  } else {
                     uploadedAtUtc = cursor.getString(uploadedAtUtcIndex);
                  }

                  int ackCount = cursor.getInt(ackCountIndex);
                  int deviceCount = cursor.getInt(deviceCountIndex);
                  String status = cursor.getString(statusIndex);
                  String bundleId;
                  if (cursor.isNull(bundleIdIndex)) {
                     bundleId = null;
                  } else {
                     bundleId = cursor.getString(bundleIdIndex);
                  }

                  String targetDeviceId;
                  if (cursor.isNull(targetDeviceIdIndex)) {
                     targetDeviceId = null;
                  } else {
                     targetDeviceId = cursor.getString(targetDeviceIdIndex);
                  }

                  String targetRecipientUserId;
                  if (cursor.isNull(targetRecipientUserIdIndex)) {
                     targetRecipientUserId = null;
                  } else {
                     targetRecipientUserId = cursor.getString(targetRecipientUserIdIndex);
                  }

                  String localPath;
                  if (cursor.isNull(localPathIndex)) {
                     localPath = null;
                  } else {
                     localPath = cursor.getString(localPathIndex);
                  }

                  int progressPercent = cursor.getInt(progressPercentIndex);
                  String errorMessage;
                  if (cursor.isNull(errorMessageIndex)) {
                     errorMessage = null;
                  } else {
                     errorMessage = cursor.getString(errorMessageIndex);
                  }

                  String targetDeviceName;
                  if (cursor.isNull(targetDeviceNameIndex)) {
                     targetDeviceName = null;
                  } else {
                     targetDeviceName = cursor.getString(targetDeviceNameIndex);
                  }

                  String deliveredAtUtc;
                  if (cursor.isNull(deliveredAtUtcIndex)) {
                     deliveredAtUtc = null;
                  } else {
                     deliveredAtUtc = cursor.getString(deliveredAtUtcIndex);
                  }

                  String sourceUri;
                  if (cursor.isNull(sourceUriIndex)) {
                     sourceUri = null;
                  } else {
                     sourceUri = cursor.getString(sourceUriIndex);
                  }

                  boolean locallyDismissed;
                  if (cursor.getInt(locallyDismissedIndex) != 0) {
                     locallyDismissed = true;
                  } else {
                     locallyDismissed = false;
                  }

                  String expiresAtUtc;
                  if (cursor.isNull(expiresAtUtcIndex)) {
                     expiresAtUtc = null;
                  } else {
                     expiresAtUtc = cursor.getString(expiresAtUtcIndex);
                  }

                  String relayOutcome = cursor.getString(relayOutcomeIndex);
                  // The same twenty-argument order again; keep every copy of it in step.
                  list.add(new OutboxItem(fileRecordId, relativePath, originalFileName, sizeBytes, uploadedAtUtc, ackCount, deviceCount, status, bundleId, targetDeviceId, targetRecipientUserId, localPath, progressPercent, errorMessage, targetDeviceName, deliveredAtUtc, sourceUri, locallyDismissed, expiresAtUtc, relayOutcome));
               }
            } finally {
               cursor.close();
               // Once released, the statement returns to Room's pool and must not be run again by
               // this instance.
               query.release();
            }
            return list;
         }
         // Same helper as case 0, so the results have the same shape.
         case 5:
            return this.loadAllItems();
         // Kinds 6, 7 and 9 run the same mapping helper body; their results differ only by the SQL
         // of the statement each instance holds.
         case 6:
            return loadPendingItems();
         case 7:
            return loadDeliveredItems();
         // Kinds 8, 11 and 12 each return a List of String taken from column 0.
         case 8:
            return loadFileIds();
         case 9:
            return loadExpiredItems();
         // The only kind that returns an Integer instead of a list. It gives 0 when there is no
         // row.
         case 10:
            return countItems();
         case 11:
            return loadBundleIds();
         case 12:
            return loadRecipientIds();
         // Reached by any kind outside 0 to 12, for example 13 or -1. It collects column 0 of each
         // row as a string and releases the statement like the other one-shot kinds.
         default: {
            AppDatabase_Impl database = this.dao.__db;
            RoomSQLiteQuery query = this.statement;
            Cursor cursor = DBUtil.query(database, query, false, null);
            ArrayList list;
            try {
               list = new ArrayList(cursor.getCount());
               while (cursor.moveToNext()) {
                  // The value is read by position, without an isNull check and without
                  // deduplication.
                  list.add(cursor.getString(0));
               }
            } finally {
               cursor.close();
               query.release();
            }
            return list;
         }
      }
   }

   @Override
   public void finalize() throws Throwable {
      switch (this.queryKind) {
         case 1:
            // Releases the statement that case 1 in call() deliberately left open.
            this.statement.release();
            break;
         default:
            // Other kinds must not release the statement again here, because call() already gave
            // it back to the pool.
            super.finalize();
      }
   }
}
