/*
 * Performs one session-sync tick against a counter the caller keeps between calls: signed-out
 * ticks only set it, and signed-in ticks validate or refresh depending on it.
 */
package app.startup

import com.pritabex.app.MainActivity
import kotlin.jvm.internal.Ref

class SessionCheckCoroutine(
    private val activity: MainActivity,
    private val retryCount: Ref.IntRef
) : suspend () -> Unit {
    override suspend fun invoke() {
        val signedIn = activity.startupLoginState.value == true
        // Signed-in ticks validate the session; every 12th one refreshes the roster and files instead.
        val action = if (!signedIn) SessionSyncAction.None else if (retryCount.element >= 12) SessionSyncAction.RefreshRoster else SessionSyncAction.ValidateSession
        when (action) {
            SessionSyncAction.ValidateSession -> {
                activity.deviceRepository.validateSession()
                retryCount.element = (retryCount.element)+1
                return
            }
            SessionSyncAction.RefreshRoster -> {
                activity.deviceRepository.refreshDevices()
            }
            SessionSyncAction.None -> {
                // Setting 12 makes the first tick after signing in refresh roster and files at
                // once.
                retryCount.element = (12)
                return
            }
        }
        activity.fileRepository.refreshFiles()
        // Restarting at 1 gives eleven validations, counts 1 through 11, before the next refresh.
        retryCount.element = (1)
    }
}
