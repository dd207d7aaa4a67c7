package app.widget

/** The clipboard service refused to take the clip. */
class ClipboardException(cause: Throwable) : IllegalStateException(cause)

/** The device has no clipboard service to copy to. */
class ClipboardUnavailableException : IllegalStateException("Clipboard unavailable")
