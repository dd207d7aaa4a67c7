package app.ui.clipboard

/** The clipboard screen's status line: idle, loading, or naming the device a clip went to. */
internal sealed interface ClipboardNotice {
    data object Idle : ClipboardNotice

    data object Loading : ClipboardNotice
}
