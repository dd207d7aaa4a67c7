/*
 * Zero clears the Compose flag at once; any other value sets it after the delay, unless
 * cancellation ends the wait first.
 */
package app.ui.clipboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DelayedFlagJob(private val show: Int, private val flag: MutableState<Boolean>) {
    internal suspend fun invoke() {
        if (show == 0) {
            flag.value = false
        } else {
            // Raise the flag after 20 seconds.
            delay(20000L)
            flag.value = true
        }
    }
}
