package app.data.queries;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;


/**
 * Supplies the SQL for each mode. The placeholder order in each string fixes the bind positions
 * its callers must use.
 */
public final class StatementSqlProvider extends SharedSQLiteStatement {
    public final int mode;

    public StatementSqlProvider(RoomDatabase database, int i) {
        super(database);
        this.mode = i;
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        switch (this.mode) {
            case 0:
                // The revision check in WHERE makes the write apply only while the stored revision
                // still equals the bound one.
                return "UPDATE contact_clipboard_trust SET markerHash = ?, payload = ?, revision = ?, mac = ? WHERE scopeId = ? AND revision = ?";
            case 1:
                return "DELETE FROM contact_cache WHERE ownerAccountId = ?";
            case 2:
                return "DELETE FROM contact_invitation_cache WHERE ownerAccountId = ?";
            case 3:
                return "DELETE FROM contact_folder_cache WHERE ownerAccountId = ?";
            case 4:
                return "DELETE FROM contact_snapshot_meta WHERE ownerAccountId = ?";
            case 5:
                return "UPDATE outbox_items SET localPath = NULL WHERE fileRecordId = ?";
            case 6:
                // The bound is inclusive: a row whose expiresAtUtc equals the bound value is
                // expired. The bound value must be in the same form as expiresAtUtc for the
                // comparison to order correctly.
                return "UPDATE outbox_items SET status = 'expired' WHERE locallyDismissed = 0 AND status = 'sent' AND expiresAtUtc IS NOT NULL AND expiresAtUtc <= ?";
            case 7:
                return "DELETE FROM outbox_items WHERE fileRecordId = ?";
            case 8:
                return "DELETE FROM outbox_items";
            case 9:
                return "DELETE FROM outbox_items WHERE localPath IS NULL";
            case 10:
                return "UPDATE outbox_items SET locallyDismissed = 1 WHERE status IN ('delivered', 'failed', 'canceled', 'expired')";
            case 11:
                // The first placeholder is the new bundleId, the second the one being replaced.
                return "UPDATE outbox_items SET bundleId = ? WHERE bundleId = ?";
            case 12:
                return "DELETE FROM outbox_items WHERE bundleId = ?";
            case 13:
                return "UPDATE outbox_items SET status = ?, ackCount = ? WHERE fileRecordId = ?";
            case 14:
                return "UPDATE outbox_items SET status = ?, progressPercent = ?, errorMessage = ? WHERE fileRecordId = ?";
            case 15:
                return "UPDATE outbox_items SET localPath = ?, status = 'failed', errorMessage = ?, locallyDismissed = 1 WHERE fileRecordId = ?";
            case 16:
                return "UPDATE outbox_items SET errorMessage = ? WHERE bundleId = ? AND locallyDismissed = 0 AND status IN ('queued', 'uploading')";
            // The first ? only ranks the candidate and the second is the value stored. Ranks are
            // accepted 3, ambiguous 2, definitively_rejected 1, and anything else, including NULL,
            // 0. The outcome changes only on a strictly higher rank. Stored ambiguous (2) becomes
            // accepted (3), but stays ambiguous when definitively_rejected (1) arrives.
            case 17:
                return "\n        UPDATE outbox_items SET relayOutcome = CASE\n            WHEN CASE ?\n                WHEN 'accepted' THEN 3\n                WHEN 'ambiguous' THEN 2\n                WHEN 'definitively_rejected' THEN 1\n                ELSE 0\n            END > CASE relayOutcome\n                WHEN 'accepted' THEN 3\n                WHEN 'ambiguous' THEN 2\n                WHEN 'definitively_rejected' THEN 1\n                ELSE 0\n            END THEN ?\n            ELSE relayOutcome\n        END WHERE fileRecordId = ?\n        ";
            case 18:
                // A row with a NULL relayOutcome does not match, since NULL != 'accepted' is not
                // true in SQL.
                return "UPDATE outbox_items SET relayOutcome = ? WHERE fileRecordId = ? AND relayOutcome != 'accepted'";
            case 19:
                return "UPDATE outbox_items SET status = ?, progressPercent = ?, errorMessage = ? WHERE bundleId = ?";
            case 20:
                // useCount is incremented inside the UPDATE rather than written from a value read
                // earlier.
                return "UPDATE saved_clips SET lastUsedAtUtc = ?, useCount = useCount + 1 WHERE id = ? AND userId = ?";
            case 21:
                return "UPDATE saved_clips SET isFavorite = ? WHERE id = ? AND userId = ?";
            case 22:
                return "DELETE FROM saved_clips WHERE id = ? AND userId = ?";
            case 23:
                // Removes the given user's rows together with rows whose userId is empty.
                return "DELETE FROM saved_clips WHERE userId = ? OR userId = ''";
            case 24:
                return "DELETE FROM saved_clips";
            case 25:
                // Also clears lastError and moves the intent to 'uploading'.
                return "\n        UPDATE share_link_upload_intents\n        SET uploadId = ?, chunkSizeBytes = ?, totalChunks = ?,\n            status = 'uploading', updatedAtUtc = ?, lastError = NULL\n        WHERE operationId = ? AND ownerAccountId = ?\n        ";
            case 26:
                return "\n        UPDATE share_link_upload_intents\n        SET lastError = ?, updatedAtUtc = ?\n        WHERE operationId = ? AND ownerAccountId = ?\n        ";
            default:
                return "DELETE FROM share_link_upload_intents WHERE operationId = ? AND ownerAccountId = ?";
        }
    }
}
