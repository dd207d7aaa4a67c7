/*
 * A reusable predicate that first requires a focused window and an uninterrupted thread. Only then
 * does it read the primary clip, and it returns false when there is none.
 */
package app.clipboard3

import android.content.ClipboardManager
import android.content.Context

/**
 * Checks that the clipboard may still be read on this thread and still holds the
 * captured clip, compared by [fingerprint] and by its description [timestamp].
 */
class ClipboardCheck(
    val context: Context,
    val clipboard: ClipboardManager,
    val fingerprint: ClipboardFingerprint,
    val timestamp: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!ClipboardHelper.hasFocusedWindow(context) || Thread.currentThread().isInterrupted) {
            return false
        }
        val clip = clipboard.primaryClip ?: return false
        // The timestamp check means that identical content copied again, with a new description
        // timestamp, no longer counts as the captured clip.
        return ClipboardHelper.snapshotClip(clip) == fingerprint && clip.description.timestamp == timestamp
    }
}
