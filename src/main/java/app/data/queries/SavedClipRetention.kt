package app.data.queries

/**
 * What AppDatabase.clearSessionCachesPreservingContactSecurity does with saved clips: keep them all
 * ([PresenceDisabled]) or delete one user's clips ([ContactKeyRequest]).
 */
sealed interface SavedClipRetention

/** Saved clips are left untouched. */
data object PresenceDisabled : SavedClipRetention

/** Deletes the clips of userId and clips stored with no user; a blank userId deletes every clip. */
data class ContactKeyRequest(val userId: String?) : SavedClipRetention
