package app.startup

/** What one periodic session check does: nothing (signed out), validate the session, or refresh the roster. */
internal enum class SessionSyncAction { None, ValidateSession, RefreshRoster }
