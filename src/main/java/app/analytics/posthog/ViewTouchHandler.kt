/*
 * Keeps the callback list of a root view's window in step with that view's tracking state, or
 * passes the change on, depending on kind.
 */
package app.analytics.posthog

import analytics.posthog.Integration
import android.view.View
import app.animation.TouchEventHost
import com.google.crypto.tink.shaded.protobuf.w0_2
import t7.ViewWindows

// kind 0 tracks the PostHog touch callback on root view changes; any other kind forwards to the touch event host.
internal class ViewTouchHandler(
    private val target: Integration,
    private val kind: Int,
) {
    fun updateTracking(rootView: View, isTracking: Boolean) {
        // Any kind other than 0 requires target to be a TouchEventHost.
        if (kind != 0) {
            (target as TouchEventHost).onTrackingChanged(rootView, isTracking)
            return
        }

        val integration = target as PostHogTouchIntegration
        try {
            // A view with no window is skipped and nothing changes.
            val window = ViewWindows.windowOf(rootView) ?: return

            val callbacks = ViewWindows.trackedWindows(window)
            if (isTracking) {
                // Checking first keeps a view that is tracked again from adding a duplicate
                // callback.
                if (!callbacks.contains(integration.windowCallback)) {
                    callbacks += integration.windowCallback
                }
            } else {
                callbacks.remove(integration.windowCallback)
            }
        } catch (ex: Throwable) {
            w0_2.y("PostHogTouchActivityIntegration root view changed failed: ", ex, '.', integration.config.logger)
        }
    }
}
