/*
 * Adds one touch callback to the window of each view the window tracker already holds, then
 * registers a listener so later root view changes add or drop that same callback through
 * ViewTouchHandler.
 */
package app.analytics.posthog

import analytics.posthog.Integration
import analytics.posthog.PostHogClient
import com.google.crypto.tink.shaded.protobuf.w0_2
import t7.ViewWindows
import t7.WindowTrackerHolder
import telemetry.TelemetryConfig

internal class PostHogTouchIntegration(
    val config: TelemetryConfig,
) : Integration {
    val windowCallback = TouchDispatcher(this, 0)
    private val rootViewListener = ViewTouchHandler(this, 0)

    override fun install(postHog: PostHogClient) {
        // The flag lives in the companion object, so once any instance has installed, every later
        // call on any instance returns here.
        if (installed) return
        installed = true
        try {
            t7.WindowTrackerHolder.instance.value.views
                .toList()
                .forEach { view ->
                    val window = ViewWindows.windowOf(view)
                    if (window != null) {
                        val callbacks = ViewWindows.trackedWindows(window)
                        // The contains check keeps a window from getting the callback twice.
                        if (!callbacks.contains(windowCallback)) {
                            callbacks += windowCallback
                        }
                    }
                }

            t7.WindowTrackerHolder.instance.value.listeners += rootViewListener
        } catch (ex: Throwable) {
            w0_2.y("PostHogTouchActivityIntegration install failed: ", ex, '.', config.logger)
        }
    }

    override fun setEnabled(enabled: Boolean) = Unit

    companion object {
        @Volatile
        private var installed = false
    }
}
