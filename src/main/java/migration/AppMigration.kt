package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.data.queries.AppDatabaseOpenHelperDelegate

/**
 * One step of AppDatabase's version chain. Each step brings whatever layout it finds up to the
 * current schema, so a step that finds the work done changes nothing.
 */
open class AppMigration(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) {
        AppDatabaseOpenHelperDelegate.upgradeSchema(db, LEGACY_TABLES)
    }

    companion object {
        /** Tables kept under earlier names, with the columns renamed since (old to new). */
        val LEGACY_TABLES: Map<String, Pair<String, Map<String, String>>> = mapOf(
            "saved_clip" to ("saved_clips" to mapOf("ownerAccountId" to "userId", "createdAt" to "createdAtUtc", "lastUsedAt" to "lastUsedAtUtc")),
            "contact_clipboard_trust_state" to ("contact_clipboard_trust" to emptyMap()),
            "share_link_upload_intent" to ("share_link_upload_intents" to emptyMap()),
        )
    }
}
