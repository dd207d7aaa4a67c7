/*
 * Wraps touch delivery for two integrations, chosen by mode, around the DeliveryStatus callback
 * that performs the real dispatch. Mode 0 refreshes the session on every touch before delivering.
 * Any other mode reads the clock, delivers the touch, then queues a copy of the event with that
 * earlier time on the host's executor.
 */
package app.analytics.posthog

import analytics.posthog.Integration
import android.view.MotionEvent
import app.animation.TouchEventHost
import app.clipboard2.DeliveryStatus
import app.support.TouchNotHandled
import com.google.crypto.tink.shaded.protobuf.w0_2
import io.sentry.android.core.b0
import storage.SessionTracker

class TouchDispatcher(val target: Integration, val mode: Int) {
    fun dispatchTouch(
        motionEvent: MotionEvent,
        dispatch: DeliveryStatus,
    ): TouchNotHandled? {
        when (mode) {
            0 -> {
                val outer = target as PostHogTouchIntegration
                try {
                    // A failed session refresh is logged and never prevents delivery.
                    SessionTracker.touchSession()
                } catch (t: Throwable) {
                    w0_2.y("PostHogTouchActivityIntegration touchSession failed: ", t, '.', outer.config.logger)
                }
                return dispatch.invoke(motionEvent) as TouchNotHandled?
            }
            else -> {
                val outer = target as TouchEventHost
                val record = outer.config
                // The time is taken before delivery, so the queued copy carries the moment the
                // touch arrived.
                val timestamp = record.clock.now()
                val result = try {
                    dispatch.invoke(motionEvent) as TouchNotHandled?
                } catch (e: Throwable) {
                    // A failed delivery is logged and rethrown, so no copy is queued for it.
                    record.logger.log("TouchEventInterceptor $motionEvent failed: $e.")
                    throw e
                }
                try {
                    // MotionEvent.obtain makes a copy because the original may be recycled once
                    // dispatch returns. Submission errors are swallowed so recording never changes
                    // the returned result.
                    val clone = MotionEvent.obtain(motionEvent)
                    outer.executor.value.submit(b0(outer, clone, timestamp, 2))
                } catch (e: Throwable) {
                    // ignored
                }
                return result
            }
        }
    }
}
