/*
 * Holds a captured clipboard bundle and a flag that the rich content was discarded.
 */
package app.clipboard

internal data class LocalClipboardCaptureResult(
    val bundle: ClipboardSnapshot,
    val richWasDiscarded: Boolean,
)
