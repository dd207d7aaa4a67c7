package app.clipboard

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.animation.core.TransitionKt
import androidx.compose.foundation.content.internal.ReceiveContentConfigurationKt
import androidx.compose.foundation.contextmenu.ContextMenuArea_androidKt
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProviderKt
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt
import androidx.compose.foundation.text.selection.SelectionContainerKt
import androidx.compose.foundation.text.selection.SelectionRegistrarKt
import androidx.compose.foundation.text.selection.TextSelectionColorsKt
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.tooling.CompositionErrorContextKt
import androidx.compose.runtime.tooling.InspectionTablesKt
import androidx.compose.ui.text.SpanStyleKt
import app.clipboard3.Analytics
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncForegroundService
import h5.b_2
import java.util.UUID
import k8.d_2
import k8.j0_2
import kotlin.random.Random

/**
 * Each selector yields its own value and type. Selectors 23, 27, 28 and any unknown selector
 * return Unit.
 */
internal class DefaultValueSupplier(
    val selector: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (selector) {
            // Selectors 0 and 14 both return milliseconds since boot, which wall-clock changes do
            // not affect.
            0 -> return SystemClock.elapsedRealtime()
            1 -> return TransitionKt.d()
            2 -> return ReceiveContentConfigurationKt.a()
            3 -> return ContextMenuArea_androidKt.a()
            4 -> return TextContextMenuProviderKt.a()
            5 -> return TextContextMenuProviderKt.b()
            6 -> return PlatformSelectionBehaviors_androidKt.b()
            7 -> return SelectionContainerKt.b()
            8 -> return SelectionRegistrarKt.a()
            9 -> return TextSelectionColorsKt.a()
            10 -> return CompositionErrorContextKt.a()
            11 -> return InspectionTablesKt.a()
            12 -> return SpanStyleKt.a()
            13 -> return d_2(j0_2.a, 0)
            14 -> return SystemClock.elapsedRealtime()
            // Gives 32 hex characters: the 36-character UUID string with its four hyphens removed.
            15 -> return UUID.randomUUID().toString().replace("-", "")
            16 -> return true
            // The upper bound is exclusive, so values range from 0 to 250.
            17 -> return Random.Default.nextLong(0L, 251L)
            18 -> return false
            19 -> return Handler(Looper.getMainLooper())
            20 -> return b_2.e
            // Monotonic milliseconds, e.g. 5,000,000,000 ns becomes 5000. These cannot be compared
            // with wall-clock time.
            21 -> return System.nanoTime() / 1000000L
            22 -> return ShareReceiverActivity.getPendingPackageCompletion()
            23 -> return Unit
            24 -> return SyncForegroundService.ACTION_START
            25 -> return mutableIntStateOf(0)
            26 -> {
                // Each call logs one analytics event before returning Unit.
                Analytics.logEvent("feature_used", mapOf("feature" to "clipboard_paste"))
                return Unit
            }
            27 -> return Unit
            28 -> return Unit
            else -> return Unit
        }
    }
}
