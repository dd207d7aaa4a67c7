package app.startup

import com.pritabex.app.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class StartupRetryJob(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    /**
     * Never returns normally; cancelling the coroutine stops it at the delay.
     */
    suspend fun run() {
        // Checks since the last roster refresh; 12 makes the next signed-in check refresh it.
        val retryCount = Ref.IntRef().apply { element = 12 }
        // Repeats the check every 5 seconds for as long as the coroutine runs.
        while (true) {
            val ok = runCatchingSessionMismatch { activity.checkSessionNow(retryCount) }
            if (!ok) {
                retryCount.element = 12
            }
            kotlinx.coroutines.delay(5_000)
        }
    }
}
