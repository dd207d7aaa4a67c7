package app.ui.sharedfolder

/** The shared-folder browser's state: loading, a listing, or a failure. */
sealed interface BrowserState
