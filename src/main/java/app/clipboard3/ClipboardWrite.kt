package app.clipboard3

/** How one verified clipboard write ended. */
enum class WriteOutcome { Applied, ForegroundRequired, WriteNotStarted, ReadbackMismatch, Unknown }

/** How copying a clip ended: as rich text, as plain text, or why it was not confirmed. */
enum class WriteResult { RichApplied, PlainApplied, ForegroundRequired, WriteNotStarted, ReadbackMismatch, Unknown }

