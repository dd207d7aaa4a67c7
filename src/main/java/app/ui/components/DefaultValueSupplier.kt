/*
 * Maps an integer id to a value built on each call: new Compose state holders, Unit, fixed theme
 * objects, a JSON media type, or an IllegalStateException for id 14 and for any id outside 0..23.
 * State holders and executors are created again on every invoke, so each call returns a separate
 * instance.
 */
package app.ui.components

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.ui.theme.AppTheme
import app.ui.theme.ColorTokens
import app.ui.theme.FoldpairPalette
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import com.posthog.internal.PostHogThreadFactory

// Shared supplier for several small default-value lambdas, selected by id.
class DefaultValueSupplier(private val id: Int) : () -> Any? {
    override fun invoke(): Any? = when (id) {
        0 -> Unit
        // A new executor is built on every call, and nothing here shuts it down.
        1 -> Unit
        2 -> mutableStateOf(null)
        3 -> Unit
        4 -> mutableIntStateOf(0)
        5 -> mutableStateOf(null)
        // toMediaType throws on a malformed string, and the catch turns any such failure into
        // null.
        6 -> mutableStateOf(null)
        7 -> mutableStateOf(null)
        8 -> mutableStateOf(null)
        9 -> mutableStateOf(null)
        10 -> mutableStateOf(false)
        11 -> mutableStateOf(null)
        12 -> Unit
        13 -> Unit
        14 -> throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
        15 -> Unit
        16 -> Unit
        17 -> Executors.newSingleThreadScheduledExecutor(PostHogThreadFactory("PostHogReplayThread"))
        // This branch always returns null.
        18 -> null
        19 -> AppTheme.lightExtendedColors
        20 -> ColorTokens.Default
        21 -> FoldpairPalette.Light
        22 -> try {
            "application/json; charset=utf-8".toMediaType()
        } catch (e: Throwable) {
            null
        }
        23 -> true
        else -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
    }
}
