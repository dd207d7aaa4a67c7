/*
 * A text clipboard result that wraps a ClipboardSnapshot and records whether rich content was
 * discarded.
 */
package app.clipboard3

import app.clipboard.ClipboardSnapshot

data class TextContent(
    val bundle: ClipboardSnapshot,
    val richWasDiscarded: Boolean,
) : ClipDataResult {
    override fun toString(): String = "Text(bundle=$bundle, richWasDiscarded=$richWasDiscarded)"
}
