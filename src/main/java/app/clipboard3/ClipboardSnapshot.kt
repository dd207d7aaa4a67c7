/*
 * Pairs an optional clipboard fingerprint with optional plain text; either may be null.
 */
package app.clipboard3

data class ClipboardSnapshot(
    val fingerprint: ClipboardFingerprint?,
    val plainText: String?
)
