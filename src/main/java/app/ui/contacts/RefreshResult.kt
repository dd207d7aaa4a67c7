package app.ui.contacts

/** Outcome of a contacts refresh: started (RefreshStarted), succeeded or failed. */
interface RefreshResult
