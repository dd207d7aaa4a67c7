package app.startup

import com.pritabex.app.MainActivity

class StartupRetryJob(
    private val activity: MainActivity,
) {
    /**
     * Never returns normally; cancelling the coroutine stops it at the delay.
     */
    suspend fun run() {
        var delaySec = 12
        // Repeats the check every 5 seconds for as long as the coroutine runs.
        while (true) {
            val ok = MainScreens.invokeSafely { activity.checkSessionNow() }
            if (!ok) {
                delaySec = 12
            }
            kotlinx.coroutines.delay(5_000)
        }
    }
}
