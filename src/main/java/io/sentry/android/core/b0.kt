package io.sentry.android.core

import android.content.res.Configuration
import android.view.MotionEvent
import com.posthog.internal.replay.RRMouseInteraction
import io.sentry.e_2
import io.sentry.h0
import io.sentry.k5_2
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.animation.TouchEventHost

/**
 * The value of type selects the branch: 0 records a device orientation breadcrumb, 1 runs the
 * capture step, and any other value handles a touch event. target and argument are cast to match
 * that branch, so a mismatch throws ClassCastException.
 */
class b0(val target: Any, val argument: Any, val timestamp: Long, val type: Int) : Runnable {

    /**
     * The configuration becomes argument and type is fixed at 0.
     */
    constructor(integration: AppComponentsBreadcrumbsIntegration, timestamp: Long, configuration: Configuration) :
        this(integration, configuration, timestamp, 0)

    override fun run() {
        when (type) {
            0 -> {
                val integration = target as AppComponentsBreadcrumbsIntegration
                val timestamp = this.timestamp
                val argument = this.argument as Configuration

                // Nothing is recorded when integration.c is null. The orientation comes from
                // integration.b's current resources, and argument is only attached as the hint.
                if (integration.c != null) {
                    val orientation: io.sentry.protocol.g_2?
                    when (integration.b.resources.configuration.orientation) {
                        Configuration.ORIENTATION_LANDSCAPE -> orientation = io.sentry.protocol.g_2.LANDSCAPE
                        Configuration.ORIENTATION_PORTRAIT -> orientation = io.sentry.protocol.g_2.PORTRAIT
                        else -> orientation = null
                    }
                    // Orientations other than landscape and portrait give "undefined". Locale.ROOT
                    // keeps "LANDSCAPE" → "landscape" on any device locale.
                    val lowercaseOrientation = orientation?.name?.lowercase(Locale.ROOT) ?: "undefined"
                    val breadcrumb = e_2(timestamp).apply {
                        f = "navigation"
                        h = "device.orientation"
                        d(lowercaseOrientation, "position")
                        j = k5_2.INFO
                    }
                    val hint = h0().apply {
                        d("android:configuration", argument)
                    }
                    integration.c.g(breadcrumb, hint)
                }
            }

            1 -> {
                val recorder = target as io.sentry.android.replay.capture.g_2
                val callback = argument as io.sentry.android.replay.p_2
                val timestamp = this.timestamp

                recorder.h?.let { callback.invoke(it, timestamp) }

                val elapsed = recorder.v.c() - recorder.t.getSessionReplay().h
                val meta = recorder.h?.v(elapsed)
                recorder.l.setValue(recorder, io.sentry.android.replay.capture.c_2.s[2], meta)
                val lastIndexedRecord = recorder.x
                val hasJob = Ref.BooleanRef()
                lastIndexedRecord.u(io.sentry.android.replay.capture.f_2(elapsed, recorder, hasJob))

                // Renumbering runs only if hasJob was set during lastIndexedRecord.u.
                if (!hasJob.element) return

                // Renumber the remaining records and their events
                lastIndexedRecord.forEachIndexed { index, record ->
                    record.a.u = index
                    record.b.c?.forEach end@{ event ->
                        if (event !is io.sentry.rrweb.m_2) return@end
                        // Only m_2 events take the new zero-based index. Other events keep their
                        // values.
                        event.e = index
                    }
                }
            }

            else -> {
                val mgr = target as TouchEventHost
                val ev = argument as MotionEvent
                val timestamp = this.timestamp
                try {
                    if (mgr.enabled) {
                        // masked action: 0 = down, 1 = up
                        when (ev.action and 0xff) {
                            0 -> mgr.recordTouchEvent(timestamp, ev, RRMouseInteraction.TouchStart)
                            1 -> mgr.recordTouchEvent(timestamp, ev, RRMouseInteraction.TouchEnd)
                        }
                    }
                } catch (ex: Throwable) {
                    // The failure is logged and not rethrown, so run still returns normally.
                    mgr.config.logger.log("Executor#OnTouchEventListener $ev failed: $ex.")
                } finally {
                    // ev is recycled on every path, including when recording is disabled or
                    // throws, so ev must not be used after this runs.
                    ev.recycle()
                }
            }
        }
    }
}
