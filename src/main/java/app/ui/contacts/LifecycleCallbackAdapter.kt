package app.ui.contacts

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.animation.core.p_2
import z1.a_2

/** Lifecycle observer whose reaction to an event is chosen by [kind] and applied to [target]. */
class LifecycleCallbackAdapter(val target: Any, val kind: Int) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            // On resume both sync flags are true only when errorState equals CommitCallback.
            0 -> {
                val vm = target as ContactsViewModel
                if (event == Lifecycle.Event.ON_RESUME) {
                    val refreshGroups = vm.errorState.value == CommitCallback
                    vm.sync(refreshGroups, refreshGroups)
                }
            }
            1 -> {
                val tab = target as p_2
                tab.r = event.targetState
                if (tab.c != null) {
                    // The loop runs over a copy of tab.g, so it still works if an entry's c()
                    // changes the list.
                    tab.g.toMutableList().forEach { it.e = event.targetState; it.c() }
                }
            }
            2 -> {
                val state = target as MutableIntState
                // Each resume raises the count by one, and readers of the state see the new value.
                if (event == Lifecycle.Event.ON_RESUME) state.intValue++
            }
            else -> {
                val tracker = target as a_2
                if (event == Lifecycle.Event.ON_START) tracker.h = true
                else if (event == Lifecycle.Event.ON_STOP) tracker.h = false
            }
        }
    }
}
