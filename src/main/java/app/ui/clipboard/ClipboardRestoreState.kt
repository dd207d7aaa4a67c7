package app.ui.clipboard

/** Restoring the recent clipboard list: idle, restoring some items (Restoring) or locked (Locked). */
interface ClipboardRestoreState {
    data object Idle : ClipboardRestoreState
}
