package userscope

import androidx.sqlite.db.SupportSQLiteDatabase
import migration.AppMigration

/**
 * Step 16 to 17: saved clips become per user. Clips stored before, with no user, go to the user
 * signed in now; with nobody signed in they keep the empty user id.
 */
class UserScopedMigration(private val currentUserId: () -> String?) : AppMigration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        super.migrate(db)
        val userId = currentUserId()?.trim().orEmpty()
        if (userId.isNotEmpty()) {
            db.execSQL("UPDATE saved_clips SET userId = ? WHERE userId = ''", arrayOf(userId))
        }
    }
}
