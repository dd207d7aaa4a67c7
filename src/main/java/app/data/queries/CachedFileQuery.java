package app.data.queries;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import android.database.Cursor;


import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedFile;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;


/**
 * Runs query against the dao's database and maps the result by mode. Modes 0 and 3 return a list
 * of CachedFile, mode 1 one CachedFile or null, modes 4 and 5 an Integer, and modes 2, 6 and any
 * other value a list of first-column strings. The mode has to fit the shape of the query's result,
 * because nothing here checks the SELECT against it.
 */
public final class CachedFileQuery implements Callable<Object> {
    public final int mode;
    public final CacheDaoImpl dao;
    public final RoomSQLiteQuery query;

    public CachedFileQuery(CacheDaoImpl cacheDaoImpl, RoomSQLiteQuery roomQuery, int i) {
        this.mode = i;
        this.dao = cacheDaoImpl;
        this.query = roomQuery;
    }

    /**
     * Every branch closes the cursor in a finally block, so it is released whether mapping returns
     * or throws. The result is typed Object, so callers cast it to the type their mode produces.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.mode) {
            case 0: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    // Column indexes are looked up from the names once, before the loop, and
                    // reused for every row. The mapping below reads all sixteen of them.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int relativePathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                    int contentHashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    int versionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version");
                    int uploadedAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int isDeletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int folderIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "folderId");
                    int isDownloadedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDownloaded");
                    int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int isNewColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isNew");
                    int locallyDismissedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int ownerScopeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ownerScope");
                    int receiverDeviceIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "receiverDeviceId");
                    int noteTextColumn = CursorUtil.getColumnIndexOrThrow(cursor, "noteText");
                    // Presized to the row count so the list does not grow while rows are appended.
                    // An empty result gives an empty list, never null.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // id and ownerScope are read without an isNull check, unlike the other
                        // text columns, so this mapping assumes those two columns always hold a
                        // value.
                        String id = cursor.getString(idColumn);
                        String relativePath = cursor.isNull(relativePathColumn) ? null : cursor.getString(relativePathColumn);
                        String originalFileName = cursor.isNull(originalFileNameColumn) ? null : cursor.getString(originalFileNameColumn);
                        // size and version are read as numbers with no null check.
                        long size = cursor.getLong(sizeColumn);
                        String contentHash = cursor.isNull(contentHashColumn) ? null : cursor.getString(contentHashColumn);
                        int version = cursor.getInt(versionColumn);
                        String uploadedAtUtc = cursor.isNull(uploadedAtUtcColumn) ? null : cursor.getString(uploadedAtUtcColumn);
                        // Booleans are stored as integers. Any nonzero value maps to true, so 1
                        // and 2 both give true and only 0 gives false.
                        boolean isDeleted = cursor.getInt(isDeletedColumn) != 0;
                        String folderId = cursor.isNull(folderIdColumn) ? null : cursor.getString(folderIdColumn);
                        boolean isDownloaded = cursor.getInt(isDownloadedColumn) != 0;
                        String localPath = cursor.isNull(localPathColumn) ? null : cursor.getString(localPathColumn);
                        boolean isNew = cursor.getInt(isNewColumn) != 0;
                        boolean locallyDismissed = cursor.getInt(locallyDismissedColumn) != 0;
                        String ownerScope = cursor.getString(ownerScopeColumn);
                        String receiverDeviceId = cursor.isNull(receiverDeviceIdColumn) ? null : cursor.getString(receiverDeviceIdColumn);
                        // Argument order must match the CachedFile constructor. Most of the
                        // arguments are Strings, so swapping two of them would still compile.
                        arrayList.add(new CachedFile(id, relativePath, originalFileName, size, contentHash, version, uploadedAtUtc, isDeleted, folderId, isDownloaded, localPath, isNew, locallyDismissed, ownerScope, receiverDeviceId, cursor.isNull(noteTextColumn) ? null : cursor.getString(noteTextColumn)));
                    }
                    return arrayList;
                } finally {
                    // The cursor is closed before statement.release() runs, on both the normal and the
                    // exceptional path.
                    cursor.close();
                    statement.release();
                }
            }
            // Single-row form of mode 0. Only the first row is mapped and further matching rows
            // are ignored.
            case 1: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int relativePathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                    int contentHashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    int versionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version");
                    int uploadedAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int isDeletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int folderIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "folderId");
                    int isDownloadedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDownloaded");
                    int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int isNewColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isNew");
                    int locallyDismissedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int ownerScopeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ownerScope");
                    int receiverDeviceIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "receiverDeviceId");
                    int noteTextColumn = CursorUtil.getColumnIndexOrThrow(cursor, "noteText");
                    CachedFile cachedFile = null;
                    // moveToFirst is false on an empty cursor, which leaves cachedFile null as the
                    // result.
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(idColumn);
                        String relativePath = cursor.isNull(relativePathColumn) ? null : cursor.getString(relativePathColumn);
                        String originalFileName = cursor.isNull(originalFileNameColumn) ? null : cursor.getString(originalFileNameColumn);
                        long size = cursor.getLong(sizeColumn);
                        String contentHash = cursor.isNull(contentHashColumn) ? null : cursor.getString(contentHashColumn);
                        int version = cursor.getInt(versionColumn);
                        String uploadedAtUtc = cursor.isNull(uploadedAtUtcColumn) ? null : cursor.getString(uploadedAtUtcColumn);
                        boolean isDeleted = cursor.getInt(isDeletedColumn) != 0;
                        String folderId = cursor.isNull(folderIdColumn) ? null : cursor.getString(folderIdColumn);
                        boolean isDownloaded = cursor.getInt(isDownloadedColumn) != 0;
                        String localPath = cursor.isNull(localPathColumn) ? null : cursor.getString(localPathColumn);
                        boolean isNew = cursor.getInt(isNewColumn) != 0;
                        boolean locallyDismissed = cursor.getInt(locallyDismissedColumn) != 0;
                        String ownerScope = cursor.getString(ownerScopeColumn);
                        String receiverDeviceId = cursor.isNull(receiverDeviceIdColumn) ? null : cursor.getString(receiverDeviceIdColumn);
                        String noteText = cursor.isNull(noteTextColumn) ? null : cursor.getString(noteTextColumn);
                        // Same argument order as in mode 0, so both branches have to change
                        // together when CachedFile does.
                        cachedFile = new CachedFile(id, relativePath, originalFileName, size, contentHash, version, uploadedAtUtc, isDeleted, folderId, isDownloaded, localPath, isNew, locallyDismissed, ownerScope, receiverDeviceId, noteText);
                    }
                    return cachedFile;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            // Only column 0 of each row is read, so the query's first selected column must be the
            // wanted text value. Any further columns are ignored.
            case 2: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            // Same row mapping as mode 0, applied to whatever query the caller supplied.
            case 3: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int relativePathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                    int contentHashColumn = CursorUtil.getColumnIndexOrThrow(cursor, "contentHash");
                    int versionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "version");
                    int uploadedAtUtcColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int isDeletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int folderIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "folderId");
                    int isDownloadedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isDownloaded");
                    int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int isNewColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isNew");
                    int locallyDismissedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int ownerScopeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ownerScope");
                    int receiverDeviceIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "receiverDeviceId");
                    int noteTextColumn = CursorUtil.getColumnIndexOrThrow(cursor, "noteText");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idColumn);
                        String relativePath = cursor.isNull(relativePathColumn) ? null : cursor.getString(relativePathColumn);
                        String originalFileName = cursor.isNull(originalFileNameColumn) ? null : cursor.getString(originalFileNameColumn);
                        long size = cursor.getLong(sizeColumn);
                        String contentHash = cursor.isNull(contentHashColumn) ? null : cursor.getString(contentHashColumn);
                        int version = cursor.getInt(versionColumn);
                        String uploadedAtUtc = cursor.isNull(uploadedAtUtcColumn) ? null : cursor.getString(uploadedAtUtcColumn);
                        boolean isDeleted = cursor.getInt(isDeletedColumn) != 0;
                        String folderId = cursor.isNull(folderIdColumn) ? null : cursor.getString(folderIdColumn);
                        boolean isDownloaded = cursor.getInt(isDownloadedColumn) != 0;
                        String localPath = cursor.isNull(localPathColumn) ? null : cursor.getString(localPathColumn);
                        boolean isNew = cursor.getInt(isNewColumn) != 0;
                        boolean locallyDismissed = cursor.getInt(locallyDismissedColumn) != 0;
                        String ownerScope = cursor.getString(ownerScopeColumn);
                        String receiverDeviceId = cursor.isNull(receiverDeviceIdColumn) ? null : cursor.getString(receiverDeviceIdColumn);
                        arrayList.add(new CachedFile(id, relativePath, originalFileName, size, contentHash, version, uploadedAtUtc, isDeleted, folderId, isDownloaded, localPath, isNew, locallyDismissed, ownerScope, receiverDeviceId, cursor.isNull(noteTextColumn) ? null : cursor.getString(noteTextColumn)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            // Returns the first column of the first row as an Integer, or 0 when the query yields
            // no rows.
            case 4: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    // Both ternary arms unify to int and the result is boxed again on assignment,
                    // so count is never null.
                    Integer count = cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                    return count;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            case 5: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    Integer count = cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                    return count;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            // Same mapping as mode 2. The default branch does the same, so an unlisted mode also
            // yields a list of first-column strings.
            case 6: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
            default: {
                RoomSQLiteQuery statement = this.query;
                CacheDaoImpl cacheDaoImpl = this.dao;
                Cursor cursor = DBUtil.query((AppDatabase_Impl) cacheDaoImpl.database, statement, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }
    }
}
