/*
 * Ends a composition effect by hiding visibleState, then resetting the view model if it was
 * visible, unless the Activity is recreating and keepOnConfigChange is set.
 */
package app.ui.sharedfolder

import android.app.Activity
import android.content.ContextWrapper

import androidx.compose.runtime.DisposableEffectResult

internal class ConfigChangeDisposable(
    private val context: android.content.Context,
    private val visibleState: androidx.compose.runtime.MutableState<Boolean>,
    private val viewModel: BrowseViewModel,
    private val keepOnConfigChange: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        var current = context
        // Unwraps ContextWrapper layers until an Activity turns up; with no Activity found,
        // activityWillRecreate stays false.
        while (current is ContextWrapper) {
            if (current is Activity) break
            current = current.baseContext
        }
        val activity = current as? Activity
        val activityWillRecreate = activity?.isChangingConfigurations == true
        val shouldDrop = visibleState.value &&
            !(activityWillRecreate && keepOnConfigChange)
        // Cleared only after shouldDrop has read the old value, which decides the reset.
        visibleState.value = false
        if (shouldDrop) viewModel.reset()
    }
}
