/*
 * Runs a startup check chosen by a fixed integer. Kind 0 lowers both shared states while a session
 * notice is pending. Any other kind publishes the login status, schedules background work for it
 * and raises the prompt flag.
 */
package app.startup

import androidx.compose.runtime.MutableState
import com.pritabex.app.MainActivity

class SessionNoticeCheck(
    private val kind: Int,
    private val activity: MainActivity,
    private val statusState: MutableState<Boolean>,
    private val promptState: MutableState<Boolean>,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                if (activity.sessionNotice.value != null) {
                    statusState.value = false
                    promptState.value = false
                }
            }

            else -> {
                activity.startupLoginState.value = statusState.value
                activity.scheduleBackgroundWorkIfLoggedIn(statusState.value)
                // The prompt is only ever raised here, never lowered, and only when signed in and
                // the activity allows it.
                if (statusState.value && activity.shouldOfferNotificationPermission()) {
                    promptState.value = true
                }
            }
        }
    }
}
