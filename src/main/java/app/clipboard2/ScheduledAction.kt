package app.clipboard2

import app.clipboard.PresenceSyncCallback

class ScheduledAction(val schedule: PresenceSyncCallback) {
    /**
     * Null means no cancel hook is registered.
     */
    var onCancel: (() -> Unit)? = null

    /** The action waiting to run; a task clears it only while it still holds the one it captured. */
    var pending: Any? = null
}
