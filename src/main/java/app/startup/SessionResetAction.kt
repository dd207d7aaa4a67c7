/*
 * Resolves session state, as a no-argument callback chosen by a fixed integer. Kind 0 clears the
 * busy state, consumes any pending deep link and raises the prompt. Kind 1 and the fallback remove
 * the saved invalidation notice, clear the stored identity, mark busy, clear the in-memory notice,
 * consume the deep link and start periodic plus immediate sync. Those two differ only in step
 * order and in leaving the prompt false or null.
 */
package app.startup

import androidx.compose.runtime.MutableState
import app.clipboard2.SyncScheduler
import com.pritabex.app.MainActivity

class SessionResetAction(
    private val kind: Int,
    private val activity: MainActivity,
    private val busyState: MutableState<Boolean?>,
    private val promptState: MutableState<Boolean?>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        when (kind) {
            0 -> {
                busyState.value = null
                activity.consumeDeepLinkFromActivityIntent()
                promptState.value = true
            }

            1 -> {
                val store = activity.tokenStore
                // Clear persisted notice.
                store.prefs.edit().remove("session_invalidation_notice").apply()
                store.identityState.value = null
                busyState.value = true
                // Takes effect only while the startup login state is still null, so an earlier
                // result stays.
                activity.startupLoginState.compareAndSet(null, true)
                promptState.value = false
                activity.consumeDeepLinkFromActivityIntent()
                activity.sessionNotice.value = null
                // The periodic schedule is set before the immediate sync is queued.
                SyncScheduler.schedulePeriodicSync(activity)
                SyncScheduler.enqueueImmediateSync(activity)
            }

            else -> {
                val store = activity.tokenStore
                store.prefs.edit().remove("session_invalidation_notice").apply()
                store.identityState.value = null
                busyState.value = true
                activity.startupLoginState.compareAndSet(null, true)
                activity.sessionNotice.value = null
                activity.consumeDeepLinkFromActivityIntent()
                promptState.value = null
                SyncScheduler.schedulePeriodicSync(activity)
                SyncScheduler.enqueueImmediateSync(activity)
            }
        }
    }
}
