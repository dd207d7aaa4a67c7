package app.ui.sharedfolder

/** Why browsing a shared folder stopped: the session changed or expired, or the device's message. */
sealed interface BrowserError {
    data object SessionChanged : BrowserError

    data object SessionExpired : BrowserError
}
