/*
 * Adapts a MainActivity action to a no-argument function chosen by kind: 0 loads startup state, 1
 * reports whether signed in, any other clears pending notification routing.
 */
package app.startup

import com.pritabex.app.MainActivity

class MainActivityCallback(
    private val activity: MainActivity,
    private val kind: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> { activity.loadStartupState() }
            1 -> { activity.startupLoginState.value == true }
            else -> { activity.pendingNotificationRoute.value = null; activity.pendingNotificationDestination.value = null; activity.consumeNotificationFromActivityIntent(); Unit }
        }
    }
}
