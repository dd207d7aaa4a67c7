package com.pritabex.app.data.repository

/** Where clipboard sync of this device stands: off, running, failed, or idle between runs. */
sealed interface ClipboardSyncState

data object SyncDisabled : ClipboardSyncState

data object SyncRunning : ClipboardSyncState

data object SyncFailed : ClipboardSyncState

data object SyncIdle : ClipboardSyncState
