/*
 * Holds an image's PNG bytes as one kind of ContentNode.
 */
package app.ui.clipboard

internal data class PngImage(val pngBytes: ByteArray) : ContentNode
