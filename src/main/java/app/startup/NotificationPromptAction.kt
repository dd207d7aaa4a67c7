/*
 * Runs one dismissal action, chosen by the integer fixed at construction, as a no-argument
 * callback for a startup prompt. Every branch sets the shared flag to false. Kinds 0, 3 and the
 * fallback also save the notification-prompt-completed preference, and kinds 1 and 2 act on
 * activity state instead.
 */
package app.startup

import androidx.compose.runtime.MutableState
import com.pritabex.app.MainActivity

class NotificationPromptAction(
    private val kind: Int,
    private val activity: MainActivity,
    private val flag: MutableState<Boolean>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        when (kind) {
            0 -> {
                activity.tokenStore.prefs.edit()
                    .putBoolean("notification_permission_prompt_completed", true).apply()
                flag.value = false
            }

            1 -> {
                flag.value = false
                // Only records false when no startup login result is set yet, so an earlier result
                // is kept.
                activity.startupLoginState.compareAndSet(null, false)
                activity.sessionNotice.value = null
            }

            2 -> {
                activity.consumeDeepLinkFromActivityIntent()
                flag.value = false
            }

            3 -> {
                activity.tokenStore.prefs.edit()
                    .putBoolean("notification_permission_prompt_completed", true).apply()
                flag.value = false
                // Runs last, so the completion mark is already saved and the flag cleared whatever
                // the request's outcome.
                activity.requestNotificationPermission()
            }

            else -> {
                activity.tokenStore.prefs.edit()
                    .putBoolean("notification_permission_prompt_completed", true).apply()
                flag.value = false
            }
        }
    }
}
