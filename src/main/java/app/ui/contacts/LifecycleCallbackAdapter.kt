package app.ui.contacts

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Lifecycle observer whose reaction to an event is chosen by [kind] (0: contacts sync, other: resume counter) and applied to [target]. */
class LifecycleCallbackAdapter(val target: Any, val kind: Int) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            // On resume both sync flags (load the cache, show loading) are true only while nothing is shown yet.
            0 -> {
                val vm = target as ContactsViewModel
                if (event == Lifecycle.Event.ON_RESUME) {
                    val refreshGroups = vm.state.value == ContactsUiState.Loading
                    vm.sync(refreshGroups, refreshGroups)
                }
            }
            else -> {
                val state = target as MutableIntState
                // Each resume raises the count by one, and readers of the state see the new value.
                if (event == Lifecycle.Event.ON_RESUME) state.intValue++
            }
        }
    }
}
