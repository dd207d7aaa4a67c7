/*
 * Maps an integer selector to a value produced anew on each invocation, such as clock readings,
 * random values, a main-thread Handler or a Compose int state. Selectors with no branch of their
 * own yield Unit.
 */
package app.clipboard

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import app.clipboard3.Analytics
import format.AppForegroundState
import java.util.UUID
import kotlin.random.Random

internal class DefaultValueSupplier(
    val selector: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (selector) {
            // Selectors 0 and 14 both return elapsedRealtime, the milliseconds since boot
            // including deep sleep.
            0 -> return SystemClock.elapsedRealtime()
            14 -> return SystemClock.elapsedRealtime()
            // Removing the dashes leaves 32 hex characters.
            15 -> return UUID.randomUUID().toString().replace("-", "")
            16 -> return true
            // The upper bound is exclusive, so values fall in 0 to 250.
            17 -> return Random.Default.nextLong(0L, 251L)
            18 -> return false
            19 -> return Handler(Looper.getMainLooper())
            20 -> return AppForegroundState.isForeground
            // Integer division turns nanoseconds into whole milliseconds. This clock has an
            // arbitrary origin, so only differences between readings mean anything.
            21 -> return System.nanoTime() / 1000000L
            23 -> return Unit
            25 -> return mutableIntStateOf(0)
            26 -> {
                // Records an analytics event as a side effect, then returns Unit like the other
                // selectors that produce no value.
                Analytics.capture("feature_used", mapOf("feature" to "clipboard_paste"))
                return Unit
            }
            27 -> return Unit
            28 -> return Unit
            // Selector 13 was a library-only serializer body; it stands in serializers/SerializerUtilsKt.kt.
            else -> return Unit
        }
    }
}
