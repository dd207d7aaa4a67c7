package app.data.queries;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import app.ui.files.OutboxHelper;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedContact;
import com.pritabex.app.data.db.CachedContactFolder;
import com.pritabex.app.data.db.CachedContactInvitation;
import com.pritabex.app.data.db.ContactSnapshotMeta;

import io.sentry.config.a_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Reads cache tables through the query it is given, picked by mode. Modes 0 and 1 map every row to
 * CachedContact and differ only in the query passed in. Mode 2 returns the first contact or null.
 * Mode 3 lists invitations and mode 4 lists folders. Any other mode returns the snapshot meta or
 * null.
 */
public final class ContactQueryTask implements Callable {
   // Selects which query call() reads.
   public final int mode;
   public final CacheDaoImpl dao;
   public final RoomSQLiteQuery query;

   public ContactQueryTask(CacheDaoImpl dao, RoomSQLiteQuery query, int mode) {
      this.mode = mode;
      this.dao = dao;
      this.query = query;
   }

   @Override
   public final Object call() {
      switch (this.mode) {
      case 0: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         // The cursor is closed and the query released in the finally, even when mapping a row
         // throws. Because the query is released after one run, each task instance is meant to run
         // once.
         Cursor cursor = OutboxHelper.query(database, query, false);
         ArrayList list;
         try {
            // Column indexes are resolved once, before iterating, instead of once per row.
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int contactUserIdIndex = a_2.y(cursor, "contactUserId");
            int displayNameIndex = a_2.y(cursor, "displayName");
            int nicknameIndex = a_2.y(cursor, "nickname");
            int statusIndex = a_2.y(cursor, "status");
            int createdAtUtcIndex = a_2.y(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = a_2.y(cursor, "acceptedAtUtc");
            int revisionIndex = a_2.y(cursor, "revision");
            int presenceStateIndex = a_2.y(cursor, "presenceState");
            int lastSeenBucketIndex = a_2.y(cursor, "lastSeenBucket");
            // The list is presized to the cursor's row count. An empty result gives an empty list,
            // never null.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               String contactUserId = cursor.getString(contactUserIdIndex);
               String displayName = cursor.getString(displayNameIndex);
               // Only nickname, acceptedAtUtc and lastSeenBucket are checked with isNull and can
               // come back null. The other columns are read directly.
               boolean nicknameMissing = cursor.isNull(nicknameIndex);
               String lastSeenBucket = null;
               String nickname = nicknameMissing ? null : cursor.getString(nicknameIndex);
               String status = cursor.getString(statusIndex);
               String createdAtUtc = cursor.getString(createdAtUtcIndex);
               String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
               // revision is read as a 64-bit long, so large values are not truncated.
               long revision = cursor.getLong(revisionIndex);
               String presenceState = cursor.getString(presenceStateIndex);
               if (!cursor.isNull(lastSeenBucketIndex)) {
                  lastSeenBucket = cursor.getString(lastSeenBucketIndex);
               }
               list.add(new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc,
                     acceptedAtUtc, revision, presenceState, lastSeenBucket));
            }
         } finally {
            cursor.close();
            query.release();
         }
         return list;
      }
      case 1: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         Cursor cursor = OutboxHelper.query(database, query, false);
         ArrayList list;
         try {
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int contactUserIdIndex = a_2.y(cursor, "contactUserId");
            int displayNameIndex = a_2.y(cursor, "displayName");
            int nicknameIndex = a_2.y(cursor, "nickname");
            int statusIndex = a_2.y(cursor, "status");
            int createdAtUtcIndex = a_2.y(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = a_2.y(cursor, "acceptedAtUtc");
            int revisionIndex = a_2.y(cursor, "revision");
            int presenceStateIndex = a_2.y(cursor, "presenceState");
            int lastSeenBucketIndex = a_2.y(cursor, "lastSeenBucket");
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               String contactUserId = cursor.getString(contactUserIdIndex);
               String displayName = cursor.getString(displayNameIndex);
               boolean nicknameMissing = cursor.isNull(nicknameIndex);
               String lastSeenBucket = null;
               String nickname = nicknameMissing ? null : cursor.getString(nicknameIndex);
               String status = cursor.getString(statusIndex);
               String createdAtUtc = cursor.getString(createdAtUtcIndex);
               String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
               long revision = cursor.getLong(revisionIndex);
               String presenceState = cursor.getString(presenceStateIndex);
               if (!cursor.isNull(lastSeenBucketIndex)) {
                  lastSeenBucket = cursor.getString(lastSeenBucketIndex);
               }
               list.add(new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc,
                     acceptedAtUtc, revision, presenceState, lastSeenBucket));
            }
         } finally {
            cursor.close();
            query.release();
         }
         return list;
      }
      case 2: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         Cursor cursor = OutboxHelper.query(database, query, false);
         Object result;
         try {
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int contactUserIdIndex = a_2.y(cursor, "contactUserId");
            int displayNameIndex = a_2.y(cursor, "displayName");
            int nicknameIndex = a_2.y(cursor, "nickname");
            int statusIndex = a_2.y(cursor, "status");
            int createdAtUtcIndex = a_2.y(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = a_2.y(cursor, "acceptedAtUtc");
            int revisionIndex = a_2.y(cursor, "revision");
            int presenceStateIndex = a_2.y(cursor, "presenceState");
            int lastSeenBucketIndex = a_2.y(cursor, "lastSeenBucket");
            // Only the first row is mapped and any further rows are ignored. An empty cursor
            // leaves result null.
            boolean found = cursor.moveToFirst();
            String lastSeenBucket = null;
            result = null;
            if (found) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               String contactUserId = cursor.getString(contactUserIdIndex);
               String displayName = cursor.getString(displayNameIndex);
               String nickname = cursor.isNull(nicknameIndex) ? null : cursor.getString(nicknameIndex);
               String status = cursor.getString(statusIndex);
               String createdAtUtc = cursor.getString(createdAtUtcIndex);
               String acceptedAtUtc = cursor.isNull(acceptedAtUtcIndex) ? null : cursor.getString(acceptedAtUtcIndex);
               long revision = cursor.getLong(revisionIndex);
               String presenceState = cursor.getString(presenceStateIndex);
               if (!cursor.isNull(lastSeenBucketIndex)) {
                  lastSeenBucket = cursor.getString(lastSeenBucketIndex);
                  // This string is always replaced by the CachedContact built below, so when a row
                  // exists the result is a CachedContact.
                  result = lastSeenBucket;
               }
               result = new CachedContact(ownerAccountId, contactUserId, displayName, nickname, status, createdAtUtc,
                     acceptedAtUtc, revision, presenceState, lastSeenBucket);
            }
         } finally {
            cursor.close();
            query.release();
         }
         return result;
      }
      case 3: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         Cursor cursor = OutboxHelper.query(database, query, false);
         ArrayList list;
         try {
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int idIndex = a_2.y(cursor, "id");
            int directionIndex = a_2.y(cursor, "direction");
            int statusIndex = a_2.y(cursor, "status");
            int counterpartUserIdIndex = a_2.y(cursor, "counterpartUserId");
            int counterpartDisplayNameIndex = a_2.y(cursor, "counterpartDisplayName");
            int createdAtUtcIndex = a_2.y(cursor, "createdAtUtc");
            int expiresAtUtcIndex = a_2.y(cursor, "expiresAtUtc");
            // Invitations map one per row. counterpartUserId, counterpartDisplayName and
            // expiresAtUtc may be null, and the other columns are read directly.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               String id = cursor.getString(idIndex);
               String direction = cursor.getString(directionIndex);
               String status = cursor.getString(statusIndex);
               boolean counterpartUserIdMissing = cursor.isNull(counterpartUserIdIndex);
               String expiresAtUtc = null;
               String counterpartUserId = counterpartUserIdMissing ? null : cursor.getString(counterpartUserIdIndex);
               String counterpartDisplayName = cursor.isNull(counterpartDisplayNameIndex) ? null
                     : cursor.getString(counterpartDisplayNameIndex);
               String createdAtUtc = cursor.getString(createdAtUtcIndex);
               if (!cursor.isNull(expiresAtUtcIndex)) {
                  expiresAtUtc = cursor.getString(expiresAtUtcIndex);
               }
               list.add(new CachedContactInvitation(ownerAccountId, id, direction, status, counterpartUserId,
                     counterpartDisplayName, createdAtUtc, expiresAtUtc));
            }
         } finally {
            cursor.close();
            query.release();
         }
         return list;
      }
      case 4: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         Cursor cursor = OutboxHelper.query(database, query, false);
         ArrayList list;
         try {
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int folderIdIndex = a_2.y(cursor, "folderId");
            int displayNameIndex = a_2.y(cursor, "displayName");
            int roleIndex = a_2.y(cursor, "role");
            int membershipStatusIndex = a_2.y(cursor, "membershipStatus");
            int isOwnerIndex = a_2.y(cursor, "isOwner");
            int joinedAtUtcIndex = a_2.y(cursor, "joinedAtUtc");
            // Folders map one per row, and joinedAtUtc is the only nullable column.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               String folderId = cursor.getString(folderIdIndex);
               String displayName = cursor.getString(displayNameIndex);
               String role = cursor.getString(roleIndex);
               String membershipStatus = cursor.getString(membershipStatusIndex);
               // isOwner is stored as an integer, so any nonzero value reads as true and only 0
               // reads as false.
               boolean isOwner = cursor.getInt(isOwnerIndex) != 0;
               String joinedAtUtc = cursor.isNull(joinedAtUtcIndex) ? null : cursor.getString(joinedAtUtcIndex);
               list.add(new CachedContactFolder(ownerAccountId, folderId, displayName, role, membershipStatus, isOwner,
                     joinedAtUtc));
            }
         } finally {
            cursor.close();
            query.release();
         }
         return list;
      }
      // Any mode above 4, or below 0, reads the snapshot meta row.
      default: {
         AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
         RoomSQLiteQuery query = this.query;
         Cursor cursor = OutboxHelper.query(database, query, false);
         ContactSnapshotMeta meta;
         try {
            int ownerAccountIdIndex = a_2.y(cursor, "ownerAccountId");
            int snapshotRevisionIndex = a_2.y(cursor, "snapshotRevision");
            int generatedAtUtcIndex = a_2.y(cursor, "generatedAtUtc");
            int fetchedAtUtcIndex = a_2.y(cursor, "fetchedAtUtc");
            int canCreateInvitationIndex = a_2.y(cursor, "canCreateInvitation");
            int canRemoveContactIndex = a_2.y(cursor, "canRemoveContact");
            int canRenameContactIndex = a_2.y(cursor, "canRenameContact");
            int canShareFolderIndex = a_2.y(cursor, "canShareFolder");
            // Only the first row is used. With no rows the method returns null instead of
            // throwing.
            if (cursor.moveToFirst()) {
               String ownerAccountId = cursor.getString(ownerAccountIdIndex);
               long snapshotRevision = cursor.getLong(snapshotRevisionIndex);
               String generatedAtUtc = cursor.getString(generatedAtUtcIndex);
               String fetchedAtUtc = cursor.getString(fetchedAtUtcIndex);
               // Each permission flag is stored as an integer, and any nonzero value counts as
               // granted.
               boolean canCreateInvitation = cursor.getInt(canCreateInvitationIndex) != 0;
               boolean canRemoveContact = cursor.getInt(canRemoveContactIndex) != 0;
               boolean canRenameContact = cursor.getInt(canRenameContactIndex) != 0;
               boolean canShareFolder = cursor.getInt(canShareFolderIndex) != 0;
               meta = new ContactSnapshotMeta(ownerAccountId, snapshotRevision, generatedAtUtc, fetchedAtUtc,
                     canCreateInvitation, canRemoveContact, canRenameContact, canShareFolder);
            } else {
               meta = null;
            }
         } finally {
            cursor.close();
            query.release();
         }
         return meta;
      }
      }
   }
}
