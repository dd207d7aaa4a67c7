package app.ui.clipboard

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import format.AppForegroundState

/**
 * Process-wide observer that sets [AppForegroundState] as the app enters and
 * leaves the foreground, no matter which screen is on top.
 */
internal class ForegroundFlagObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // START and STOP, not RESUME and PAUSE, so a visible but unfocused app still counts as
        // foreground.
        when (event) {
            Lifecycle.Event.ON_START -> AppForegroundState.isForeground = true
            Lifecycle.Event.ON_STOP -> AppForegroundState.isForeground = false
            else -> Unit
        }
    }
}
