package com.pritabex.app.data.repository

import contacts.ContactFailure
import contacts.ContactsSnapshot

/**
 * Outcome of a contacts snapshot refresh.
 */
sealed interface SnapshotRefreshResult

/** The refreshed snapshot, read back from the cache after saving. */
data class FilesLoadedState(val snapshot: ContactsSnapshot) : SnapshotRefreshResult

data class FailureResult2(val failure: ContactFailure) : SnapshotRefreshResult

/** The cached snapshot is as new as the relay's; nothing was written. */
data object SnapshotUpToDate : SnapshotRefreshResult

/** A newer refresh started meanwhile; this response was dropped. */
data object SnapshotStale : SnapshotRefreshResult
