package app.ui.clipboard

/** What a copy puts on the clipboard: plain text, an image as PNG bytes, or a rich bundle. */
internal sealed interface ContentNode
