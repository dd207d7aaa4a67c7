package app.data.queries;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;


import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedContact;
import com.pritabex.app.data.db.CachedContactFolder;
import com.pritabex.app.data.db.CachedContactInvitation;
import com.pritabex.app.data.db.ContactSnapshotMeta;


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
         Cursor cursor = DBUtil.query(database, query, false, null);
         ArrayList list;
         try {
            // Column indexes are resolved once, before iterating, instead of once per row.
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int contactUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contactUserId");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int nicknameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "acceptedAtUtc");
            int revisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
            int presenceStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenceState");
            int lastSeenBucketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenBucket");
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
         Cursor cursor = DBUtil.query(database, query, false, null);
         ArrayList list;
         try {
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int contactUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contactUserId");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int nicknameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "acceptedAtUtc");
            int revisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
            int presenceStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenceState");
            int lastSeenBucketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenBucket");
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
         Cursor cursor = DBUtil.query(database, query, false, null);
         Object result;
         try {
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int contactUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "contactUserId");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int nicknameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
            int acceptedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "acceptedAtUtc");
            int revisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
            int presenceStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "presenceState");
            int lastSeenBucketIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastSeenBucket");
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
         Cursor cursor = DBUtil.query(database, query, false, null);
         ArrayList list;
         try {
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int counterpartUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "counterpartUserId");
            int counterpartDisplayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "counterpartDisplayName");
            int createdAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAtUtc");
            int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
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
         Cursor cursor = DBUtil.query(database, query, false, null);
         ArrayList list;
         try {
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int folderIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "folderId");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int roleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "role");
            int membershipStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "membershipStatus");
            int isOwnerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isOwner");
            int joinedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "joinedAtUtc");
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
         Cursor cursor = DBUtil.query(database, query, false, null);
         ContactSnapshotMeta meta;
         try {
            int ownerAccountIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ownerAccountId");
            int snapshotRevisionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "snapshotRevision");
            int generatedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "generatedAtUtc");
            int fetchedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fetchedAtUtc");
            int canCreateInvitationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canCreateInvitation");
            int canRemoveContactIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canRemoveContact");
            int canRenameContactIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canRenameContact");
            int canShareFolderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "canShareFolder");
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
