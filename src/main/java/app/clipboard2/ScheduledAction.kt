package app.clipboard2

import app.clipboard.PresenceSyncCallback

class ScheduledAction(val schedule: PresenceSyncCallback) {
    /**
     * Null means no cancel hook is registered.
     */
    var onCancel: (() -> Unit)? = null
}
